/*
 * Builds receiver and interface projection configs from integrated configuration payloads,
 * validates them, and applies them to integrated configurations. Excluding removes receivers,
 * receiver interface rules and outbound processing from one configuration. Ignoring replaces those
 * parts of a prepared source configuration with the matching parts of a target configuration, and
 * merging appends target parts that the source lacks. Every mutating operation edits the source
 * configuration's lists in place and returns change log entries that describe each edit. Parts
 * taken from a target are first passed through a marshal and unmarshal round trip with the
 * injected marshaller, so the source receives new instances rather than the target's own objects.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverRule;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.routingrules.InterfaceRuleConfig;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeOperation;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.CommonReceiverRule;
import com.garravan.irt.pro.integration.util.CommonReceivers;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;

/**
 * Spring service bean built by constructor injection. Apart from the three injected collaborators
 * it keeps no state between calls, so each public method works only on the arguments it is given.
 */
@Service
public class ReceiversAndInterfacesProjectionService {

    private static final Logger log = LoggerFactory.getLogger(ReceiversAndInterfacesProjectionService.class);

    /**
     * Loads stored payload blobs by payload id and organization id. It is used both to read
     * projection configs from a tracked object and to load whole integrated configurations.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Supplies the latest transport configuration for a landscape and tracked object group. Only
     * the excluded-objects calculation reads it.
     */
    private final TransportConfigurationDao transportConfigurationDao;
    /**
     * Used only in serialize and deserialize round trips that turn target receivers, receiver
     * interfaces and outbound processing into independent instances before they are changed or
     * moved into the source.
     */
    private final Jaxb2Marshaller integrationDirectoryMarshaller;

    /**
     * The qualifier picks the marshaller bean registered under that name. The other two
     * collaborators are injected by type.
     */
    public ReceiversAndInterfacesProjectionService(BlobStoreEntryDao blobStoreEntryDao,
                                                   TransportConfigurationDao transportConfigurationDao,
                                                   @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {

        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
    }

    /**
     * Collects every error instead of stopping at the first one. Each receiver is checked for
     * being both excluded and ignored, and its interfaces are checked by validateInterfaces. The
     * whole list is then checked for every receiver being excluded. An empty list produces no
     * errors.
     */
    public List<TransportConfigurationValidationError> validateReceiverProjectionConfigs(Landscape landscape,
                                                                                         TrackedObject trackedObject,
                                                                                         List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        List<TransportConfigurationValidationError> validationErrors = new ArrayList<>();
        // Starts true only for a non-empty list, so an empty list can never report that all
        // receivers are excluded. Each receiver ANDs its excluded flag in. Example: three
        // receivers with two excluded give true, true, false, so the final value is false and no
        // error is added.
        boolean allReceivesAreExcluded = !CollectionUtils.isEmpty(receiverProjectionConfigs);
        for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
            allReceivesAreExcluded &= receiverProjectionConfig.isExcluded();
            if (receiverProjectionConfig.isExcluded() && receiverProjectionConfig.isIgnored()) {
                String errorMessage = String.format("Receiver %s can't be excluded and ignored", receiverProjectionConfig.getName());
                validationErrors.add(new TransportConfigurationValidationError(landscape, trackedObject, errorMessage));
            }
            // Interface checks run even when the receiver has already failed the check above, so
            // one receiver can add several errors to the shared list.
            validateInterfaces(receiverProjectionConfig, landscape, trackedObject, validationErrors);
        }
        if (allReceivesAreExcluded) {
            validationErrors.add(
                    new TransportConfigurationValidationError(landscape, trackedObject, "All Receivers can't be excluded")
            );
        }
        return validationErrors;
    }

    /**
     * Reports interface projection configs that are excluded or ignored although the matching InterfaceRuleConfig
     * doesn't inherit its condition from source.
     */
    public List<TransportConfigurationValidationError> validateInterfaceProjectionConfigsAndInterfaceRuleConfigsCompliance(
            Landscape landscape,
            TrackedObject trackedObject,
            List<ReceiverProjectionConfig> receiverProjectionConfigs,
            List<InterfaceRuleConfig> interfaceRuleConfigs) {
        // Cost grows with rule count times receiver count times interface count, because each rule
        // scans every receiver and every one of its interface configs.
        List<TransportConfigurationValidationError> validationErrors = new ArrayList<>();
        for (InterfaceRuleConfig interfaceRuleConfig : interfaceRuleConfigs) {
            // A rule that inherits its condition from source never causes an error, whatever its
            // interface configs are flagged.
            if (interfaceRuleConfig.isInheritFromSource()) {
                continue;
            }
            for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
                // Only receivers whose name equals the rule's receiver name are examined.
                // Objects.equals also treats two null names as equal.
                if (!Objects.equals(receiverProjectionConfig.getName(), interfaceRuleConfig.getReceiverName())) {
                    continue;
                }
                for (InterfaceProjectionConfig interfaceProjectionConfig : receiverProjectionConfig.getInterfaceProjectionConfigs()) {
                    // An interface config is reported when it is excluded or ignored, has the
                    // rule's operation mapping, and has the rule's initial source condition. When
                    // its mapping is empty, its name must also equal the rule's interfaces string.
                    // Example: an ignored config with mapping "M1" and condition "a=1", checked
                    // against a non-inheriting rule with mapping "M1" and initial condition "a=1",
                    // adds one error.
                    if ((interfaceProjectionConfig.isExcluded() || interfaceProjectionConfig.isIgnored())
                            && Objects.equals(interfaceProjectionConfig.getMapping(), interfaceRuleConfig.getOperationMapping())
                            && Objects.equals(interfaceProjectionConfig.getCondition(), interfaceRuleConfig.getInitialSourceConditionAsString())
                            && (StringUtils.isNotEmpty(interfaceProjectionConfig.getMapping())
                                || Objects.equals(interfaceProjectionConfig.getName(), interfaceRuleConfig.getInterfacesAsString()))) {
                        validationErrors.add(
                                new TransportConfigurationValidationError(
                                        landscape,
                                        trackedObject,
                                        String.format(
                                                "Interface projection config (operation mapping '%s', interface '%s' can't be excluded or ignored because its condition '%s' is not inherited from source at the corresponding InterfaceRuleConfig",
                                                interfaceProjectionConfig.getMapping(),
                                                interfaceProjectionConfig.getName(),
                                                interfaceProjectionConfig.getCondition()
                                        )
                                )
                        );
                    }
                }
            }
        }
        return validationErrors;
    }

    /**
     * Reconciles the stored projection configs with the configs built from the current object.
     * Without stored data the current configs are used as they are and both flags are set to
     * false. With stored data, the stored list loses receivers and interfaces that no longer exist
     * and gains new ones, and both flags are copied from the stored data.
     */
    public void enrichTransportConfigurationDataWithReceiverProjectionConfigs(
            ProIcoTransportConfigurationData transportConfigurationData,
            TransportConfigurationData existingTransportConfigurationData,
            List<ReceiverProjectionConfig> currentReceiverProjectionConfigs) {
        // First transport for this object. The current configs carry whatever flags they were
        // built with, and merging ICOs and applying projection before name mapping both start off.
        if (existingTransportConfigurationData == null) {
            transportConfigurationData.setReceiverProjectionConfigs(currentReceiverProjectionConfigs);
            transportConfigurationData.setMergeICOs(false);
            transportConfigurationData.setApplyProjectionBeforeNameMapping(false);
            return;
        }
        List<ReceiverProjectionConfig> existingReceiverProjectionConfigs = getReceiverProjectionConfigsFromTransportConfigurationData(
                existingTransportConfigurationData
        );
        // A stored payload without projection configs counts as an empty list, so the add step
        // below appends every current receiver.
        if (existingReceiverProjectionConfigs == null) {
            existingReceiverProjectionConfigs = new ArrayList<>();
        }
        // Removal has to run before addition. The addition step builds its name map from the
        // surviving entries, and stored entries keep their own excluded and ignored flags.
        // Interface entries are matched with the equals of InterfaceProjectionConfig.
        removeDeletedReceiversAndInterfaces(existingReceiverProjectionConfigs, currentReceiverProjectionConfigs);
        addCreatedReceiversAndInterfaces(existingReceiverProjectionConfigs, currentReceiverProjectionConfigs);

        transportConfigurationData.setReceiverProjectionConfigs(existingReceiverProjectionConfigs);
        // Both flags are read through a ProIcoTransportConfigurationData view of the stored data,
        // so values set on an earlier transport carry forward.
        transportConfigurationData.setMergeICOs(
                existingTransportConfigurationData.as(ProIcoTransportConfigurationData.class).isMergeICOs()
        );
        transportConfigurationData.setApplyProjectionBeforeNameMapping(
                existingTransportConfigurationData.as(ProIcoTransportConfigurationData.class).isApplyProjectionBeforeNameMapping()
        );
    }

    /**
     * Loads the tracked object's payload, deserializes it into either model and lists every
     * receiver with its interfaces. The configs are built fresh, so they carry the builder's
     * default flags.
     */
    public List<ReceiverProjectionConfig> getReceiverProjectionConfigsFromPayload(TrackedObject trackedObject, boolean batchMode) {
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);

        CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload.getDecompressedPayload());

        return getReceiverProjectionConfigsFromCommonIntegratedConfiguration(commonIntegratedConfiguration);
    }

    /**
     * Same listing as the payload variant, but for a 750 configuration that has already been
     * deserialized.
     */
    public List<ReceiverProjectionConfig> getReceiverProjectionConfigsFromIntegratedConfiguration(IntegratedConfiguration750 integratedConfiguration) {
        return buildReceiverProjectionConfigs(integratedConfiguration.getReceiverInterfaces());
    }

    /**
     * Applies the ignore projection: ignored parts of the prepared configuration are replaced in
     * place by the target's parts. The steps run in order: receiver rules, then receiver
     * interfaces, then outbound processing replacement, copy and cleanup. The last two outbound
     * steps read the receiver interfaces after they were replaced, so they must stay after the
     * interface step.
     */
    public List<TransportChangeLogEntry> ignoreReceiversAndInterfaces(
            CommonIntegratedConfiguration preparedIntegratedConfiguration,
            CommonIntegratedConfiguration targetIntegratedConfiguration,
            List<ReceiverProjectionConfig> projectionConfig
    ) {
        // A null source is rejected. A null target returns an empty log and leaves the source
        // unchanged, because there is nothing to copy from.
        if (preparedIntegratedConfiguration == null) {
            throw new IllegalArgumentException("Source Integrated configuration parameter must be not null");
        }

        if (targetIntegratedConfiguration == null) {
            return new ArrayList<>();
        } else if (preparedIntegratedConfiguration.is750() ^ targetIntegratedConfiguration.is750()) {
            throw new IllegalArgumentException(String.format("Source and target integrated configurations should both match the same model, but one of them match 750 model. Source: %s (matches 750: %s), target: %s (matches 750: %s)", preparedIntegratedConfiguration.getIntegratedConfigurationID(), preparedIntegratedConfiguration.is750(), targetIntegratedConfiguration.getIntegratedConfigurationID(), targetIntegratedConfiguration.is750()));
        }

        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        // Keyed by receiver name, the values are full interface names built from name, condition
        // and mapping. Only receivers with at least one ignored interface get an entry.
        Map<String, Set<String>> receiverNameToIgnoredInterfaceFullNamesMap = new HashMap<>();
        Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap = new HashMap<>();
        // The isIgnored predicate fills both maps. A receiver enters them only when at least one
        // of its interface configs is ignored, whatever its own ignored flag says.
        extractExcludedOrIgnoredReceiversDataFromCurrentTransportConfiguration(
                receiverNameToReceiverProjectionConfigMap,
                receiverNameToIgnoredInterfaceFullNamesMap,
                projectionConfig,
                InterfaceProjectionConfig::isIgnored
        );

        copyIgnoredReceiversRules(
                preparedIntegratedConfiguration.getReceivers(),
                changeLog,
                targetIntegratedConfiguration.getReceivers(),
                receiverNameToReceiverProjectionConfigMap
        );

        // Filled by the interface step with the source interfaces that have no counterpart in the
        // target. The outbound step then leaves those interfaces' outbound processing alone.
        Map<String, Set<DesignObjectID>> receiverNameToNotExistentInterfacesMap = new HashMap<>();
        copyIgnoredReceiverInterfaces(
                preparedIntegratedConfiguration.getReceiverInterfaces(),
                changeLog,
                targetIntegratedConfiguration.getReceiverInterfaces(),
                receiverNameToReceiverProjectionConfigMap,
                receiverNameToIgnoredInterfaceFullNamesMap,
                receiverNameToNotExistentInterfacesMap
        );

        // The round trip yields new OutboundProcessing instances, so entries placed into the
        // source list are not the objects held by the target configuration.
        List<OutboundProcessing> targetOutboundProcessingList = targetIntegratedConfiguration.getOutboundProcessing()
                .stream()
                .map(outboundProcessing ->
                        IntegrationDirectoryUtils.deserializeOutboundProcessing(
                                IntegrationDirectoryUtils.serializeDirectoryObject(outboundProcessing, integrationDirectoryMarshaller)
                        )
                ).collect(Collectors.toList());
        replaceIgnoredOutboundProcessing(
                preparedIntegratedConfiguration.getOutboundProcessing(),
                changeLog,
                targetOutboundProcessingList,
                getReceiverNameToExcludedOrIgnoredInterfaceNames(projectionConfig, InterfaceProjectionConfig::isIgnored),
                receiverNameToNotExistentInterfacesMap
        );
        // Runs after replacement so that interfaces which came from the target into the source
        // receiver interfaces can also receive the target's outbound processing.
        copyMissingOutboundProcessingFromTargetObject(
                preparedIntegratedConfiguration.getOutboundProcessing(),
                changeLog,
                preparedIntegratedConfiguration.getReceiverInterfaces(),
                targetOutboundProcessingList
        );
        // Runs last, removing any source outbound processing whose receiver and interface pair no
        // longer appear in the updated receiver interfaces.
        deleteOldRedundantSourceOutboundProcessing(
                preparedIntegratedConfiguration.getOutboundProcessing(),
                changeLog,
                preparedIntegratedConfiguration.getReceiverInterfaces()
        );
        return changeLog;
    }

    /**
     * It returns the objects linked to excluded interfaces that are not linked to any transported interface.
     */
    public Set<TrackedObject> getTrackedObjectsThatWillBeExcludedFromTransport(List<TrackedObject> trackedObjectsToFilter,
                                                                               Set<String> trackedObjectGroupIdsThatShouldBeFiltered,
                                                                               String landscapeId,
                                                                               boolean batchMode) {

        // objectsToExclude gathers objects used by excluded outbound processing.
        // objectsToTransport gathers objects used by kept outbound processing or by inbound
        // processing. Only objects in the first set and not the second are returned.
        Set<TrackedObject> objectsToExclude = new HashSet<>();
        Set<TrackedObject> objectsToTransport = new HashSet<>();
        // Only parties, components, systems and channels are candidates. They are found by name
        // from the ICO contents, never by walking other object types.
        Set<TrackedObjectType> filteredTypes = SetUtils.hashSet(
                TrackedObjectType.PARTY,
                TrackedObjectType.COMPONENT,
                TrackedObjectType.SYSTEM,
                TrackedObjectType.CHANNEL
        );

        // Grouped by name because several tracked objects can share a name. A match adds every
        // object in the group.
        Map<String, List<TrackedObject>> nameToObjectsMap = trackedObjectsToFilter
                .stream()
                .filter(it -> filteredTypes.contains(it.getObjectType()))
                .collect(
                        Collectors.groupingBy(
                                TrackedObject::getName,
                                Collectors.toList()
                        )
                );

        for (TrackedObject trackedObject : trackedObjectsToFilter) {
            // An empty or null group filter means every group is examined. Otherwise only ICOs
            // whose group id is in the set are processed.
            if (CollectionUtils.isNotEmpty(trackedObjectGroupIdsThatShouldBeFiltered)
                && !trackedObjectGroupIdsThatShouldBeFiltered.contains(trackedObject.getGroupId())) {
                continue;
            }
            // Non-ICO objects only act as lookup candidates through the name map and are never
            // processed themselves.
            if (!TrackedObjectType.ICO.equals(trackedObject.getObjectType())) {
                continue;
            }

            // Throws ApplicationException when the ICO payload cannot be found, which stops the
            // whole calculation.
            CommonIntegratedConfiguration commonIntegratedConfiguration = getCommonIntegratedConfigurationByTrackedObject(trackedObject, batchMode);

            // Without a stored transport configuration nothing counts as excluded, so all of the
            // ICO's outbound processing goes to the transport set.
            TransportConfiguration existentTransportConfiguration =
                    transportConfigurationDao.getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(
                            landscapeId,
                            trackedObject.getGroupId(),
                            batchMode
                    );
            // Matching uses plain interface names, so an interface name excluded under one
            // condition only counts when every config with that name is excluded.
            Map<String, Set<String>> receiverNameToExcludedInterfaceNames = getReceiverNameToExcludedOrIgnoredInterfaceNames(
                    existentTransportConfiguration != null ?
                            getReceiverProjectionConfigsFromTransportConfigurationData(existentTransportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData())
                            : new ArrayList<>(),
                    InterfaceProjectionConfig::isExcluded
            );

            for (OutboundProcessing outboundProcessing : commonIntegratedConfiguration.getOutboundProcessing()) {
                // The receiver key uses the receiver's toString, which is the same form used to
                // name receivers in buildReceiverProjectionConfigs, so the lookups line up.
                String receiverName = outboundProcessing.getReceiver().toString();
                String interfaceName = TrackedObject.extractName(outboundProcessing.getReceiverInterface());
                if (receiverNameToExcludedInterfaceNames.containsKey(receiverName)
                    && receiverNameToExcludedInterfaceNames.get(receiverName).contains(interfaceName)) {
                    addObjectsToSetFromOutboundProcessing(outboundProcessing, objectsToExclude, nameToObjectsMap);
                } else {
                    addObjectsToSetFromOutboundProcessing(outboundProcessing, objectsToTransport, nameToObjectsMap);
                }
            }
            // Objects reached through inbound processing are always kept for transport, whatever
            // the projection says.
            addObjectsToSetFromInboundProcessing(objectsToTransport, commonIntegratedConfiguration.getInboundProcessing(), nameToObjectsMap);
        }
        // The subtraction keeps shared objects. Example: channel C used by excluded interface I1
        // and by kept interface I2 lands in both sets, so it is not returned. SetUtils.difference
        // returns an unmodifiable view.
        objectsToExclude = SetUtils.difference(objectsToExclude, objectsToTransport);
        return objectsToExclude;
    }

    /**
     * Appends target receiver rules, receiver interfaces and outbound processing that the source
     * lacks. The source is edited in place and the target is not changed, but appended objects are
     * the target's own instances. Null and model checks match the ignore operation.
     */
    public List<TransportChangeLogEntry> mergeReceiversAndInterfaces(CommonIntegratedConfiguration sourceIntegratedConfiguration,
                                                                      CommonIntegratedConfiguration targetIntegratedConfiguration) {
        if (sourceIntegratedConfiguration == null) {
            throw new IllegalArgumentException("Source Integrated configuration parameter must be not null");
        }
        if (targetIntegratedConfiguration == null) {
            return new ArrayList<>();
        } else if (sourceIntegratedConfiguration.is750() ^ targetIntegratedConfiguration.is750()) {
            throw new IllegalArgumentException(String.format("Source and target integrated configurations should both match the same model, but one of them match 750 model. Source: %s (matches 750: %s), target: %s (matches 750: %s)", sourceIntegratedConfiguration.getIntegratedConfigurationID(), sourceIntegratedConfiguration.is750(), targetIntegratedConfiguration.getIntegratedConfigurationID(), targetIntegratedConfiguration.is750()));
        }
        // Both sides share the same model here, so the model-specific overload can read the
        // matching accessor from each side.
        if (sourceIntegratedConfiguration.is750()) {
            return mergeReceiversAndInterfaces(
                    sourceIntegratedConfiguration.getIntegratedConfiguration750(),
                    targetIntegratedConfiguration.getIntegratedConfiguration750()
            );
        } else {
            return mergeReceiversAndInterfaces(
                    sourceIntegratedConfiguration.getIntegratedConfiguration(),
                    targetIntegratedConfiguration.getIntegratedConfiguration()
            );
        }
    }

    /**
     * Removes excluded receivers and interfaces from the configuration in place, in three passes:
     * receiver rules, receiver interfaces, then outbound processing. The log is a LinkedHashSet,
     * so an entry equal to one already added is dropped while insertion order is kept.
     */
    public List<TransportChangeLogEntry> excludeReceiversAndInterfaces(CommonIntegratedConfiguration integratedConfiguration,
                                                                        List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        if (integratedConfiguration == null) {
            throw new IllegalArgumentException("Integrated configuration parameter must be not null");
        }

        Set<TransportChangeLogEntry> changeLog = new LinkedHashSet<>();
        Map<String, Set<String>> receiverNameToExcludedInterfaceFullNamesMap = new HashMap<>();
        Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap = new HashMap<>();
        // The isExcluded predicate means only receivers with at least one excluded interface enter
        // the two maps. Receivers not in the maps pass through all three passes untouched.
        extractExcludedOrIgnoredReceiversDataFromCurrentTransportConfiguration(
                receiverNameToReceiverProjectionConfigMap,
                receiverNameToExcludedInterfaceFullNamesMap,
                receiverProjectionConfigs,
                InterfaceProjectionConfig::isExcluded
        );

        removeExcludedReceiversRules(integratedConfiguration.getReceivers(),
                changeLog,
                receiverNameToReceiverProjectionConfigMap
        );
        removeExcludedReceiverInterfaces(integratedConfiguration.getReceiverInterfaces(),
                changeLog,
                receiverNameToReceiverProjectionConfigMap,
                receiverNameToExcludedInterfaceFullNamesMap
        );

        removeExcludedOutboundProcessing(
                integratedConfiguration.getOutboundProcessing(),
                changeLog,
                getReceiverNameToExcludedOrIgnoredInterfaceNames(receiverProjectionConfigs, InterfaceProjectionConfig::isExcluded),
                receiverNameToReceiverProjectionConfigMap
        );
        return new ArrayList<>(changeLog);
    }

    /**
     * Fills two caller-owned maps. One maps receiver names to their configs, the other maps them
     * to the full names of the interfaces selected by the predicate. Only receivers with at least
     * one selected interface are added. A null or empty list leaves both maps untouched. Duplicate
     * receiver names among the selected receivers make Collectors.toMap throw
     * IllegalStateException.
     */
    protected void extractExcludedOrIgnoredReceiversDataFromCurrentTransportConfiguration(
            Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap,
            Map<String, Set<String>> receiverNameToInterfaceFullNamesMap,
            List<ReceiverProjectionConfig> receiverProjectionConfigs,
            Function<InterfaceProjectionConfig, Boolean> predicateOfSelect
    ) {
        if (CollectionUtils.isEmpty(receiverProjectionConfigs)) {
            return;
        }

        receiverNameToReceiverProjectionConfigMap.putAll(
                receiverProjectionConfigs.stream().filter(receiverProjectionConfig -> {
                            // The filter lambda also fills the full-name map as a side effect.
                            // This works because collect consumes the stream before putAll runs.
                            Set<String> interfaceFullNames = new HashSet<>();
                            for (InterfaceProjectionConfig interfaceProjectionConfig : receiverProjectionConfig.getInterfaceProjectionConfigs()) {
                                if (predicateOfSelect.apply(interfaceProjectionConfig)) {
                                    // A full name joins the interface name, condition and mapping.
                                    // The same interface under two conditions therefore gives two
                                    // separate entries.
                                    interfaceFullNames.add(
                                            ProIcoParser.getInterfaceRuleFullName(
                                                    interfaceProjectionConfig.getName(),
                                                    interfaceProjectionConfig.getCondition(),
                                                    interfaceProjectionConfig.getMapping()
                                            )
                                    );
                                }
                            }
                            if (!interfaceFullNames.isEmpty()) {
                                receiverNameToInterfaceFullNamesMap.put(receiverProjectionConfig.getName(), interfaceFullNames);
                            }
                            return !interfaceFullNames.isEmpty();
                        }
                ).collect(Collectors.toMap(ReceiverProjectionConfig::getName, receiverProjectionConfig -> receiverProjectionConfig))
        );
    }

    /**
     * Returns receiver name to plain interface names where every config carrying that name
     * satisfies the predicate. Receivers left with no names are dropped. A null or empty list
     * gives an empty map. Duplicate receiver names make Collectors.toMap throw
     * IllegalStateException.
     */
    protected Map<String, Set<String>> getReceiverNameToExcludedOrIgnoredInterfaceNames(List<ReceiverProjectionConfig> receiverProjectionConfigs, Function<InterfaceProjectionConfig, Boolean> predicateOfSelect) {
        if (CollectionUtils.isEmpty(receiverProjectionConfigs)) {
            return new HashMap<>();
        }

        // Starts with every interface name of each receiver. The next pass removes the names that
        // fail the predicate.
        Map<String, Set<String>> receiverNameToInterfaceNames = receiverProjectionConfigs.stream().collect(Collectors.toMap(
                ReceiverProjectionConfig::getName,
                receiverProjectionConfig -> receiverProjectionConfig.getInterfaceProjectionConfigs().stream()
                        .map(InterfaceProjectionConfig::getName)
                        .collect(Collectors.toSet())
        ));

        receiverProjectionConfigs.forEach(receiverProjectionConfig ->
                receiverProjectionConfig.getInterfaceProjectionConfigs().forEach(interfaceProjectionConfig -> {
                    if (!predicateOfSelect.apply(interfaceProjectionConfig)) {
                        receiverNameToInterfaceNames.get(receiverProjectionConfig.getName())
                                .remove(interfaceProjectionConfig.getName());
                    }
                })
        );

        // Receivers with no selected interfaces are removed, so callers can use containsKey to
        // mean that the receiver has something selected.
        receiverNameToInterfaceNames.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        return receiverNameToInterfaceNames;
    }

    /**
     * 750 variant. Receivers, receiver interfaces and outbound processing are merged
     * independently, all appending to the same change log.
     */
    private List<TransportChangeLogEntry> mergeReceiversAndInterfaces(IntegratedConfiguration750 sourceIntegratedConfiguration,
                                                                      IntegratedConfiguration750 targetIntegratedConfiguration) {
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        mergeReceivers(sourceIntegratedConfiguration.getReceivers(),
                targetIntegratedConfiguration.getReceivers(),
                changeLog
        );
        mergeReceiverInterfaces(sourceIntegratedConfiguration.getReceiverInterfaces(),
                targetIntegratedConfiguration.getReceiverInterfaces(),
                changeLog
        );
        mergeOutboundProcessing(sourceIntegratedConfiguration.getOutboundProcessing(),
                targetIntegratedConfiguration.getOutboundProcessing(),
                changeLog
        );
        return changeLog;
    }

    /**
     * Non-750 variant of the same three-step merge, using the non-750 types.
     */
    private List<TransportChangeLogEntry> mergeReceiversAndInterfaces(IntegratedConfiguration sourceIntegratedConfiguration,
                                                                       IntegratedConfiguration targetIntegratedConfiguration) {
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        mergeReceivers(sourceIntegratedConfiguration.getReceivers(),
                targetIntegratedConfiguration.getReceivers(),
                changeLog
        );
        mergeReceiverInterfaces(sourceIntegratedConfiguration.getReceiverInterfaces(),
                targetIntegratedConfiguration.getReceiverInterfaces(),
                changeLog
        );
        mergeOutboundProcessing(sourceIntegratedConfiguration.getOutboundProcessing(),
                targetIntegratedConfiguration.getOutboundProcessing(),
                changeLog
        );
        return changeLog;
    }

    /**
     * Source conditions are collected before the loop, so target rules added during it are not
     * compared with one another. A target rule with an unseen condition is appended as is. A rule
     * with a known condition is copied, keeping only receivers whose receiver and condition full
     * name is missing from the source. The copy is appended only if any receiver remains.
     */
    private void mergeReceivers(Receivers750 sourceReceivers,
                                Receivers750 targetReceivers,
                                List<TransportChangeLogEntry> changeLog) {
        Set<String> sourceReceiverRules = ProIcoParser.parseReceiverRulesToStrings(sourceReceivers);
        Set<String> sourceConditions = sourceReceivers.getReceiverRule().stream()
                .map(receiverRule -> ProIcoParser.parseCondition(receiverRule.getCondition()))
                .collect(Collectors.toSet());
        targetReceivers.getReceiverRule().forEach(determinationRule -> {
            String condition = ProIcoParser.parseCondition(determinationRule.getCondition());
            // Example: the source has condition "X" with receiver A, and the target has "X" with A
            // and B. The condition is known, so a new rule with "X" and only B is appended.
            if (!sourceConditions.contains(condition)) {
                sourceReceivers.getReceiverRule().add(determinationRule);
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Receiver rule",
                                ChangeOperation.CREATION,
                                String.format(
                                        "Receiver rule with operation %s, condition '%s' and receiver(s) [%s] has been merged from target object.",
                                        determinationRule.getOperation(),
                                        condition,
                                        determinationRule.getReceiver().stream().map(ProIcoParser::getComponentName).collect(Collectors.joining(", "))
                                )
                        )
                );
            } else {
                // A new rule is built so that removing receivers does not change the target rule.
                // Its receiver list still holds the target's receiver objects.
                ReceiverDeterminationRule newDeterminationRule = new ReceiverDeterminationRule();
                newDeterminationRule.setCondition(determinationRule.getCondition());
                newDeterminationRule.setOperation(determinationRule.getOperation());
                newDeterminationRule.getReceiver().addAll(determinationRule.getReceiver());
                // Receivers are compared by component name joined with the parsed condition,
                // matching the strings parseReceiverRulesToStrings produced for the source.
                newDeterminationRule.getReceiver().removeIf(receiver -> {
                    return sourceReceiverRules.contains(
                            ProIcoParser.getReceiverRuleFullName(ProIcoParser.getComponentName(receiver), condition)
                    );
                });
                // A rule whose receivers are all present already adds nothing and logs nothing.
                // The logged receiver list is read from the target rule.
                if (CollectionUtils.isNotEmpty(newDeterminationRule.getReceiver())) {
                    sourceReceivers.getReceiverRule().add(newDeterminationRule);
                    changeLog.add(
                            TransportChangeLogEntry.createTransportChangeLogEntry(
                                    "Receiver rule",
                                    ChangeOperation.CREATION,
                                    String.format(
                                            "Receiver rule with operation %s, condition '%s' and receiver(s) [%s] has been merged from target object.",
                                            determinationRule.getOperation(),
                                            condition,
                                            determinationRule.getReceiver().stream().map(ProIcoParser::getComponentName).collect(Collectors.joining(", "))
                                    )
                            )
                    );
                }
            }
        });
    }

    /**
     * Non-750 twin of the method above. Receivers are named by CommunicationComponentID toString
     * instead of by component name.
     */
    private void mergeReceivers(Receivers sourceReceivers,
                                Receivers targetReceivers,
                                List<TransportChangeLogEntry> changeLog) {
        Set<String> sourceReceiverRules = ProIcoParser.parseReceiverRulesToStrings(sourceReceivers);
        Set<String> sourceConditions = sourceReceivers.getReceiverRule().stream()
                .map(receiverRule -> ProIcoParser.parseCondition(receiverRule.getCondition()))
                .collect(Collectors.toSet());
        targetReceivers.getReceiverRule().forEach(receiverRule -> {
            String condition = ProIcoParser.parseCondition(receiverRule.getCondition());
            if (!sourceConditions.contains(condition)) {
                sourceReceivers.getReceiverRule().add(receiverRule);
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Receiver rule",
                                ChangeOperation.CREATION,
                                String.format(
                                        "Receiver rule with operation %s, condition '%s' and receiver(s) [%s] has been merged from target object.",
                                        receiverRule.getOperation(),
                                        condition,
                                        receiverRule.getReceiver().stream().map(CommunicationComponentID::toString).collect(Collectors.joining(", "))
                                )
                        )
                );
            } else {
                IntegratedConfigurationReceiverRule newReceiverRule = new IntegratedConfigurationReceiverRule();
                newReceiverRule.setCondition(receiverRule.getCondition());
                newReceiverRule.setOperation(receiverRule.getOperation());
                newReceiverRule.getReceiver().addAll(receiverRule.getReceiver());
                newReceiverRule.getReceiver().removeIf(receiver -> {
                    return sourceReceiverRules.contains(
                            ProIcoParser.getReceiverRuleFullName(receiver.toString(), condition)
                    );
                });
                if (CollectionUtils.isNotEmpty(newReceiverRule.getReceiver())) {
                    sourceReceivers.getReceiverRule().add(newReceiverRule);
                    changeLog.add(
                            TransportChangeLogEntry.createTransportChangeLogEntry(
                                    "Receiver rule",
                                    ChangeOperation.CREATION,
                                    String.format(
                                            "Receiver rule with operation %s, condition '%s' and receiver(s) [%s] has been merged from target object.",
                                            receiverRule.getOperation(),
                                            condition,
                                            receiverRule.getReceiver().stream().map(CommunicationComponentID::toString).collect(Collectors.joining(", "))
                                    )
                            )
                    );
                }
            }
        });
    }

    /**
     * Merges target receiver interfaces into the source. A receiver missing from the source gets
     * the whole target entry appended. For a known receiver, a target rule with a new condition
     * and mapping pair is appended. Otherwise a copy holding only the interfaces missing from the
     * source is appended. Duplicate receivers in the source make Collectors.toMap throw
     * IllegalStateException.
     */
    private void mergeReceiverInterfaces(List<ReceiverInterfaces> sourceReceiverInterfaces,
                                         List<ReceiverInterfaces> targetReceiverInterfaces,
                                         List<TransportChangeLogEntry> changeLog) {
        Set<String> sourceReceiverInterfaceRules = ProIcoParser.parseReceiverInterfaceRulesToStrings(sourceReceiverInterfaces);
        // The map values are the source entries' own rule lists, so adding to them changes the
        // source configuration directly.
        Map<String, List<IntegratedConfigurationReceiverInterfaceRule>> sourceReceiverToInterfaceRulesMap = sourceReceiverInterfaces.stream()
                .collect(Collectors.toMap(
                        sourceReceiverInterface -> sourceReceiverInterface.getReceiver().toString(),
                        ReceiverInterfaces::getReceiverInterfaceRule
                ));
        // Pairs are computed before the loop, so target rules appended during the merge are not
        // seen by later target rules.
        Map<String, Set<ConditionAndMapping>> sourceReceiverToConditionAndMappingsMap = sourceReceiverInterfaces.stream()
                .collect(Collectors.toMap(
                        sourceReceiverInterface -> sourceReceiverInterface.getReceiver().toString(),
                        sourceReceiverInterface -> sourceReceiverInterface.getReceiverInterfaceRule().stream()
                                .map(rule -> new ConditionAndMapping(
                                        ProIcoParser.parseCondition(rule.getCondition()),
                                        TrackedObject.extractName(rule.getMapping())
                                ))
                                .collect(Collectors.toSet())
                ));
        targetReceiverInterfaces.forEach(receiverInterface -> {
            String receiver = receiverInterface.getReceiver().toString();
            // When the receiver is missing, the target's ReceiverInterfaces object itself is
            // appended, with all of its rules.
            if (!sourceReceiverToInterfaceRulesMap.containsKey(receiver)) {
                sourceReceiverInterfaces.add(receiverInterface);
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Receiver interface rules",
                                ChangeOperation.CREATION,
                                String.format(
                                        "All receiver interface rules for receiver %s have been merged from target object",
                                        receiver
                                )
                        )
                );
            } else {
                receiverInterface.getReceiverInterfaceRule().forEach(rule -> {
                    ConditionAndMapping conditionAndMapping = new ConditionAndMapping(
                            ProIcoParser.parseCondition(rule.getCondition()),
                            TrackedObject.extractName(rule.getMapping())
                    );
                    // Not null here, because the receiver passed the containsKey check above and
                    // both maps were built from the same source entries.
                    Set<ConditionAndMapping> conditionAndMappings = sourceReceiverToConditionAndMappingsMap.get(receiver);
                    if (!conditionAndMappings.contains(conditionAndMapping)) {
                        sourceReceiverToInterfaceRulesMap.get(receiver).add(rule);
                        changeLog.add(
                                TransportChangeLogEntry.createTransportChangeLogEntry(
                                        "Receiver interface rule",
                                        ChangeOperation.CREATION,
                                        String.format(
                                                "Receiver interface rule with operation '%s', condition '%s' and mapping '%s' for receiver %s has been merged from target object. Interfaces: %s",
                                                rule.getOperation(),
                                                conditionAndMapping.getCondition(),
                                                conditionAndMapping.getMapping(),
                                                receiver,
                                                rule.getInterface().stream().map(TrackedObject::extractName).collect(Collectors.joining(", "))
                                        )
                                )
                        );
                    } else {
                        // The copy takes operation, condition, mapping and mapping parameters from
                        // the target rule. Only its interface list is filtered.
                        IntegratedConfigurationReceiverInterfaceRule newRule = new IntegratedConfigurationReceiverInterfaceRule();
                        newRule.setOperation(rule.getOperation());
                        newRule.setCondition(rule.getCondition());
                        newRule.setMapping(rule.getMapping());
                        newRule.setMappingParameters(rule.getMappingParameters());
                        newRule.getInterface().addAll(rule.getInterface());
                        // Full names here include the receiver, using the four-argument form that
                        // parseReceiverInterfaceRulesToStrings produced for the source set.
                        newRule.getInterface().removeIf(designObjectID -> {
                            return sourceReceiverInterfaceRules.contains(
                                    ProIcoParser.getInterfaceRuleFullName(
                                            receiver,
                                            TrackedObject.extractName(designObjectID),
                                            conditionAndMapping.getCondition(),
                                            conditionAndMapping.getMapping()
                                    )
                            );
                        });
                        // A copy with no interfaces left adds nothing and logs nothing. The logged
                        // interfaces are read from the target rule.
                        if (CollectionUtils.isNotEmpty(newRule.getInterface())) {
                            sourceReceiverToInterfaceRulesMap.get(receiver).add(newRule);
                            changeLog.add(
                                    TransportChangeLogEntry.createTransportChangeLogEntry(
                                            "Receiver interface rule",
                                            ChangeOperation.CREATION,
                                            String.format(
                                                    "Receiver interface rule with operation '%s', condition '%s' and mapping '%s' for receiver %s has been merged from target object. Interfaces: %s",
                                                    newRule.getOperation(),
                                                    conditionAndMapping.getCondition(),
                                                    conditionAndMapping.getMapping(),
                                                    receiver,
                                                    rule.getInterface().stream().map(TrackedObject::extractName).collect(Collectors.joining(", "))
                                            )
                                    )
                            );
                        }
                    }
                });
            }
        });
    }

    /**
     * Value pair of a parsed condition and a mapping name. Lombok generates equals and hashCode
     * over both fields, so it can serve as a set member, and two null fields count as equal.
     */
    @Getter
    @EqualsAndHashCode
    @RequiredArgsConstructor
    private static class ConditionAndMapping {
        private final String condition;
        private final String mapping;
    }

    /**
     * Outbound processing is keyed by the receiver and interface string. Target entries whose key
     * is missing from the source are appended, and existing source entries are never changed. Keys
     * are collected beforehand, so two target entries with the same new key are both appended.
     */
    private void mergeOutboundProcessing(List<OutboundProcessing> sourceOutboundProcessing,
                                         List<OutboundProcessing> targetOutboundProcessing,
                                         List<TransportChangeLogEntry> changeLog) {
        Set<String> sourceReceiverAndInterfaceSets = sourceOutboundProcessing.stream()
                .map(ProIcoParser::getReceiverAndInterfaceStringFromOutboundProcessing)
                .collect(Collectors.toSet());
        targetOutboundProcessing.forEach(outboundProcessing -> {
            String receiverAndInterface = ProIcoParser.getReceiverAndInterfaceStringFromOutboundProcessing(outboundProcessing);
            if (!sourceReceiverAndInterfaceSets.contains(receiverAndInterface)) {
                sourceOutboundProcessing.add(outboundProcessing);
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Outbound processing",
                                ChangeOperation.CREATION,
                                String.format(
                                        "Outbound processing for receiver %s and interface %s has been merged from target object. Receiver channel: %s.",
                                        outboundProcessing.getReceiver().toString(),
                                        TrackedObject.extractName(outboundProcessing.getReceiverInterface()),
                                        outboundProcessing.getCommunicationChannel().toString()
                                )
                        )
                );
            }
        });
    }

    /**
     * A single outbound processing entry can reach up to three groups: the receiver's party id,
     * the receiver's string form and the communication channel's string form.
     */
    private void addObjectsToSetFromOutboundProcessing(OutboundProcessing outboundProcessing,
                                                       Set<TrackedObject> targetCollection,
                                                       Map<String, List<TrackedObject>> nameToObjectsMap) {
        addObjectsToSetByName(targetCollection, outboundProcessing.getReceiver().getPartyID(), nameToObjectsMap);
        addObjectsToSetByName(targetCollection, outboundProcessing.getReceiver().toString(), nameToObjectsMap);
        addObjectsToSetByName(targetCollection, outboundProcessing.getCommunicationChannel().toString(), nameToObjectsMap);
    }

    /**
     * Inbound processing without a communication channel adds nothing. Otherwise the party id, the
     * "party|component" pair and the channel string are looked up.
     */
    private void addObjectsToSetFromInboundProcessing(Set<TrackedObject> targetCollection,
                                                      InboundProcessing inboundProcessing,
                                                      Map<String, List<TrackedObject>> nameToObjectsMap) {
        if (inboundProcessing.getCommunicationChannel() == null) {
            return;
        }
        addObjectsToSetByName(targetCollection, inboundProcessing.getCommunicationChannel().getPartyID(), nameToObjectsMap);
        addObjectsToSetByName(
                targetCollection,
                String.format(
                        "%s|%s",
                        inboundProcessing.getCommunicationChannel().getPartyID(),
                        inboundProcessing.getCommunicationChannel().getComponentID()
                ),
                nameToObjectsMap
        );
        addObjectsToSetByName(targetCollection, inboundProcessing.getCommunicationChannel().toString(), nameToObjectsMap);
    }

    /**
     * A name with no tracked objects of the filtered types adds nothing. A matching name adds all
     * objects in its group.
     */
    private void addObjectsToSetByName(Set<TrackedObject> targetCollection,
                                       String objectName,
                                       Map<String, List<TrackedObject>> nameToObjectsMap) {
        if (nameToObjectsMap.containsKey(objectName)) {
            targetCollection.addAll(nameToObjectsMap.get(objectName));
        }
    }

    /**
     * Removes excluded receivers from every receiver rule, logging one deletion per removed
     * receiver, then drops rules left with no receivers. The rule list is replaced rather than
     * edited. Receivers that are absent from the map, or present but not excluded, stay.
     */
    private void removeExcludedReceiversRules(CommonReceivers receivers,
                                              Set<TransportChangeLogEntry> changeLog,
                                              Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap) {
        List<CommonReceiverRule> receiverRulesAfterExclusion = receivers.getReceiverRules().stream()
                .peek(receiverRule -> {
                    receiverRule.removeReceiverIf(receiverName -> {
                        // A receiver is dropped only if it has a config in the map and that config
                        // is flagged excluded. Excluded interfaces alone do not remove a receiver
                        // from a rule.
                        boolean excludeReceiver = receiverNameToReceiverProjectionConfigMap.containsKey(receiverName)
                                && receiverNameToReceiverProjectionConfigMap.get(receiverName).isExcluded();
                        if (excludeReceiver) {
                            changeLog.add(
                                    TransportChangeLogEntry.createTransportChangeLogEntry(
                                            "Receiver",
                                            ChangeOperation.DELETION,
                                            String.format("Receiver %s with related interfaces is excluded by projection", receiverName)
                                    )
                            );
                        }

                        return excludeReceiver;
                    });
                })
                .filter(receiverRule -> !receiverRule.getReceiversAsStrings().isEmpty())
                .collect(Collectors.toList());
        receivers.setReceiverRules(receiverRulesAfterExclusion);
    }

    private void copyIgnoredReceiversRules(CommonReceivers sourceReceivers,
                                           List<TransportChangeLogEntry> changeLog,
                                           CommonReceivers targetReceivers,
                                           Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap
    ) {
        // it's needed to have a copy of target receivers because we will be changing them.
        // otherwise it would lead to problems with removing receivers from source rules
        // and then looping through to check whether we would get new rules for more source receivers
        // from already processed target rules.
        targetReceivers = IntegrationDirectoryUtils.deserializeCommonReceivers(
                IntegrationDirectoryUtils.serializeDirectoryObject(targetReceivers, integrationDirectoryMarshaller)
        );

        // Index from receiver name to every copied target rule that lists it. A rule with
        // receivers A and B appears under both names.
        Map<String, List<CommonReceiverRule>> targetReceiverNameToRulesThatHaveAnyReceivers = new HashMap<>();
        targetReceivers.getReceiverRules().forEach(receiverRule ->
                receiverRule.getReceiversAsStrings().forEach(receiverName -> {
                    targetReceiverNameToRulesThatHaveAnyReceivers.putIfAbsent(receiverName, new ArrayList<>());
                    targetReceiverNameToRulesThatHaveAnyReceivers.get(receiverName).add(receiverRule);
                })
        );

        // Only receivers flagged ignored count here. The map holds only receivers with at least
        // one ignored interface, so an ignored receiver with no interface configs is not included.
        Set<String> ignoredReceivers = receiverNameToReceiverProjectionConfigMap.values().stream()
                .filter(ReceiverProjectionConfig::isIgnored)
                .map(ReceiverProjectionConfig::getName)
                .collect(Collectors.toSet());

        Set<CommonReceiverRule> alreadyProcessedTargetReceiverRules = new HashSet<>();
        List<CommonReceiverRule> receiverRulesAfterIgnoring = new ArrayList<>();
        for (CommonReceiverRule sourceReceiverRule : sourceReceivers.getReceiverRules()) {
            // Duplicates are removed, so the size comparisons below count distinct receiver names
            // rather than occurrences.
            List<String> sourceReceiverRuleReceivers = sourceReceiverRule.getReceiversAsStrings().stream()
                    .distinct()
                    .collect(Collectors.toList());
            Set<String> ignoredReceiverNamesFromCurrentRule = SetUtils.intersection(new HashSet<>(sourceReceiverRuleReceivers), ignoredReceivers);
            if (ignoredReceiverNamesFromCurrentRule.isEmpty()) {
                // there are not ignored receivers in the receivers set from current rule
                receiverRulesAfterIgnoring.add(sourceReceiverRule);
                continue;
            }
            // Collects target rules that mention any ignored receiver of this source rule.
            // Distinct avoids adding a rule twice when it is reached through two receivers. The
            // peek then strips receivers that are not ignored anywhere. Example: target rule
            // {A,B,C} with ignored {A,C} becomes {A,C}, even if the source rule only had A.
            List<CommonReceiverRule> targetReceiverRulesToAdd = targetReceiverNameToRulesThatHaveAnyReceivers
                    .entrySet().stream()
                    .filter(entry -> ignoredReceiverNamesFromCurrentRule.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .flatMap(Collection::stream)
                    .distinct()
                    .peek(receiverRule -> {
                        receiverRule.removeReceiverIf(receiverName -> !ignoredReceivers.contains(receiverName));
                    })
                    .collect(Collectors.toList());
            if (targetReceiverRulesToAdd.isEmpty()) {
                // if in the target object (ico) there are no rules for the ignored receivers from the current source receiver rule,
                // then just leave the source rule
                receiverRulesAfterIgnoring.add(sourceReceiverRule);
                continue;
            }

            // Rules already added for an earlier source rule are removed, using CommonReceiverRule
            // equals and hashCode, so each target rule enters the result at most once.
            targetReceiverRulesToAdd.removeAll(alreadyProcessedTargetReceiverRules);
            if (targetReceiverRulesToAdd.isEmpty()) {
                // all matching target rules have already been added while processing a previous source rule,
                // so only the ignored receivers are removed from the current source rule.
                if (sourceReceiverRuleReceivers.size() != ignoredReceiverNamesFromCurrentRule.size()) {
                    // Reached only when some receivers are not ignored. When every receiver is
                    // ignored and the target rules were already added, the source rule is simply
                    // dropped.
                    removeIgnoredReceiversFromSourceReceiverRule(sourceReceiverRule, changeLog, ignoredReceiverNamesFromCurrentRule);
                    receiverRulesAfterIgnoring.add(sourceReceiverRule);
                }

                continue;
            }

            // Example: source rule {A,B} with A and B both ignored gives 2 == 2, so the rule is
            // replaced. With {A,D} and only A ignored, the sizes differ and the rule is kept
            // without A.
            boolean allReceiversInCurrentSourceRuleAreIgnored = sourceReceiverRuleReceivers.size() == ignoredReceiverNamesFromCurrentRule.size();
            if (allReceiversInCurrentSourceRuleAreIgnored) {
                // if all receivers in the rule are ignored, then we can completely replace the source rule with the target rules.
                String changeInfo = String.format(
                        "Source receiver rule for receivers %s are fully replaced by the %d target receiver rules with the same set of receivers.",
                        sourceReceiverRuleReceivers,
                        targetReceiverRulesToAdd.size()
                );

                receiverRulesAfterIgnoring.addAll(targetReceiverRulesToAdd);

                // Recording the added rules stops later source rules that share ignored receivers
                // from adding them again.
                alreadyProcessedTargetReceiverRules.addAll(targetReceiverRulesToAdd);
                changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry("Receiver rule", ChangeOperation.CHANGE, changeInfo));
            } else {
                // if not all receivers are ignored, then we need to add all the target rules to the result
                // and also keep the source rule without those receivers that are ignored.
                removeIgnoredReceiversFromSourceReceiverRule(sourceReceiverRule, changeLog, ignoredReceiverNamesFromCurrentRule);
                // The trimmed source rule goes first and the target rules follow it, which keeps
                // the order of the source rules in the result.
                receiverRulesAfterIgnoring.add(sourceReceiverRule);
                receiverRulesAfterIgnoring.addAll(targetReceiverRulesToAdd);

                alreadyProcessedTargetReceiverRules.addAll(targetReceiverRulesToAdd);
                changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                        "Receiver rules",
                        ChangeOperation.CREATION,
                        String.format(
                                "%d receiver rules from target object were added to the result to replace ignored receivers %s from the source rule with receivers %s",
                                targetReceiverRulesToAdd.size(),
                                ignoredReceiverNamesFromCurrentRule,
                                sourceReceiverRuleReceivers
                        )
                ));
            }
        }

        // The source rules are replaced with the rebuilt list, which never includes source rules
        // whose receivers were all ignored and already covered by the target.
        sourceReceivers.setReceiverRules(receiverRulesAfterIgnoring);
    }

    /**
     * Receivers without a projection config are skipped. An excluded receiver loses its whole
     * receiver interfaces entry and one summary deletion is logged. Any other receiver in the map
     * loses only its excluded interfaces. The iterator's remove is used so entries can be deleted
     * during the loop.
     */
    private void removeExcludedReceiverInterfaces(List<ReceiverInterfaces> receiverInterfacesList,
                                                  Set<TransportChangeLogEntry> changeLog,
                                                  Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap,
                                                  Map<String, Set<String>> receiverNameToExcludedInterfaceFullNamesMap) {
        Iterator<ReceiverInterfaces> receiverInterfacesIterator = receiverInterfacesList.iterator();
        while (receiverInterfacesIterator.hasNext()) {
            ReceiverInterfaces receiverInterfaces = receiverInterfacesIterator.next();
            String receiverName = receiverInterfaces.getReceiver().toString();
            if (!receiverNameToReceiverProjectionConfigMap.containsKey(receiverName)) {
                continue;
            }

            if (receiverNameToReceiverProjectionConfigMap.get(receiverName).isExcluded()) {
                receiverInterfacesIterator.remove();
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Receiver interface rule",
                                ChangeOperation.DELETION,
                                String.format(
                                        "Receiver interfaces rules for receiver %s are excluded by projection (%d rules).",
                                        receiverName,
                                        receiverInterfaces.getReceiverInterfaceRule().size()
                                )
                        )
                );
            } else {
                removeExcludedReceiverInterfaceRule(receiverInterfaces, changeLog, receiverName, receiverNameToExcludedInterfaceFullNamesMap);
            }
        }
    }

    /**
     * Removes each interface whose full name of interface, parsed condition and mapping is in the
     * receiver's excluded set, then drops rules left with no interfaces. The map lookup is never
     * null here, because the caller only reaches this for receivers that were put into both maps
     * together.
     */
    private void removeExcludedReceiverInterfaceRule(ReceiverInterfaces receiverInterfaces,
                                                     Set<TransportChangeLogEntry> changeLog,
                                                     String receiverName,
                                                     Map<String, Set<String>> receiverNameToExcludedInterfaceFullNamesMap) {
        receiverInterfaces.getReceiverInterfaceRule().removeIf(integratedConfigurationReceiverInterfaceRule -> {
            integratedConfigurationReceiverInterfaceRule.getInterface().removeIf(designObjectID -> {
                String interfaceName = TrackedObject.extractName(designObjectID);
                String condition = ProIcoParser.parseCondition(integratedConfigurationReceiverInterfaceRule.getCondition());
                String mapping = TrackedObject.extractName(integratedConfigurationReceiverInterfaceRule.getMapping());
                String interfaceNameWithConditionAndMapper = ProIcoParser.getInterfaceRuleFullName(interfaceName, condition, mapping);
                boolean excludeReceiverInterface =
                        receiverNameToExcludedInterfaceFullNamesMap.get(receiverName).contains(interfaceNameWithConditionAndMapper);
                if (excludeReceiverInterface) {
                    changeLog.add(
                            TransportChangeLogEntry.createTransportChangeLogEntry(
                                    "Receiver interface",
                                    ChangeOperation.DELETION,
                                    String.format(
                                            "Receiver interface %s with condition '%s' and mapping %s is excluded by projection.",
                                            interfaceName,
                                            condition,
                                            mapping
                                    )
                            )
                    );
                }
                return excludeReceiverInterface;
            });

            // A rule whose interfaces were all excluded is removed from the receiver interfaces
            // entry, so no rule is left without interfaces.
            return CollectionUtils.isEmpty(integratedConfigurationReceiverInterfaceRule.getInterface());
        });
    }

    /**
     * Replaces ignored receiver interfaces in the source with the target's versions. Receivers
     * with no config, or missing from the target, are skipped. An ignored receiver gets its whole
     * entry replaced. Other receivers have their rules replaced one by one. Source interfaces
     * without a target counterpart are recorded in the not-existent map for the outbound step.
     */
    private void copyIgnoredReceiverInterfaces(List<ReceiverInterfaces> sourceReceiverInterfacesList,
                                               List<TransportChangeLogEntry> changeLog,
                                               List<ReceiverInterfaces> targetReceiverInterfacesList,
                                               Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap,
                                               Map<String, Set<String>> receiverNameToIgnoredInterfaceFullNamesMap,
                                               Map<String, Set<DesignObjectID>> receiverNameToNotExistentInterfacesMap) {
        // Round-trip copies mean that target entries moved into the source are new instances,
        // separate from the target configuration.
        targetReceiverInterfacesList = targetReceiverInterfacesList.stream()
                .map(receiverInterfaces -> IntegrationDirectoryUtils.deserializeReceiverInterfaces(
                        IntegrationDirectoryUtils.serializeDirectoryObject(receiverInterfaces, integrationDirectoryMarshaller))
                ).collect(Collectors.toList());
        // Duplicate receivers in the target make Collectors.toMap throw IllegalStateException.
        Map<String, ReceiverInterfaces> targetReceiverNameToReceiverInterfacesMap = targetReceiverInterfacesList.stream()
                .collect(Collectors.toMap(receiverInterfaces -> receiverInterfaces.getReceiver().toString(), Function.identity()));

        // per target receiver: "interfaceName|mapping" -> interface full names (with their conditions)
        Map<String, Map<String, List<String>>> targetReceiverNameToInterfaceNameWithMappingToInterfaceFullNamesMap = new HashMap<>();
        Map<String, Map<String, IntegratedConfigurationReceiverInterfaceRule>> targetReceiverNameToInterfaceFullNameToInterfaceRuleMap = new HashMap<>();
        targetReceiverInterfacesList.forEach(targetReceiverInterfaces -> {
            Map<String, IntegratedConfigurationReceiverInterfaceRule> interfaceToRuleMap = new HashMap<>();
            Map<String, List<String>> interfaceNameWithMappingToInterfaceFullNamesMap = new HashMap<>();
            targetReceiverInterfaces.getReceiverInterfaceRule().forEach(targetReceiverInterfaceRule -> {
                targetReceiverInterfaceRule.getInterface().forEach(designObjectID -> {
                    // When two target rules produce the same full name, the later one overwrites
                    // the earlier one in this index.
                    interfaceToRuleMap.put(
                            ProIcoParser.getInterfaceRuleFullName(
                                    TrackedObject.extractName(designObjectID),
                                    ProIcoParser.parseCondition(targetReceiverInterfaceRule.getCondition()),
                                    TrackedObject.extractName(targetReceiverInterfaceRule.getMapping())
                            ),
                            targetReceiverInterfaceRule
                    );
                    // Collects, per interface name and mapping, the full names under every
                    // condition. This lets the lookup fall back to a target rule whose condition
                    // differs.
                    interfaceNameWithMappingToInterfaceFullNamesMap
                            .computeIfAbsent(
                                    String.format(
                                            "%s|%s",
                                            TrackedObject.extractName(designObjectID),
                                            TrackedObject.extractName(targetReceiverInterfaceRule.getMapping())
                                    ),
                                    k -> new ArrayList<>())
                            .add(
                                    ProIcoParser.getInterfaceRuleFullName(
                                            TrackedObject.extractName(designObjectID),
                                            ProIcoParser.parseCondition(targetReceiverInterfaceRule.getCondition()),
                                            TrackedObject.extractName(targetReceiverInterfaceRule.getMapping())
                                    )
                            );
                });
            });
            targetReceiverNameToInterfaceFullNameToInterfaceRuleMap.put(targetReceiverInterfaces.getReceiver().toString(), interfaceToRuleMap);
            targetReceiverNameToInterfaceNameWithMappingToInterfaceFullNamesMap.put(targetReceiverInterfaces.getReceiver().toString(), interfaceNameWithMappingToInterfaceFullNamesMap);
        });

        List<ReceiverInterfaces> receiverInterfacesForAdding = new ArrayList<>();
        Iterator<ReceiverInterfaces> sourceReceiverInterfacesIterator = sourceReceiverInterfacesList.iterator();
        while (sourceReceiverInterfacesIterator.hasNext()) {
            ReceiverInterfaces sourceReceiverInterfaces = sourceReceiverInterfacesIterator.next();
            String receiverName = sourceReceiverInterfaces.getReceiver().toString();
            // A receiver with a projection config but no target entry has all its source
            // interfaces recorded, so their outbound processing is not replaced later.
            if (receiverNameToReceiverProjectionConfigMap.containsKey(receiverName) && !targetReceiverNameToReceiverInterfacesMap.containsKey(receiverName)) {
                receiverNameToNotExistentInterfacesMap.put(
                        receiverName,
                        sourceReceiverInterfaces.getReceiverInterfaceRule().stream()
                                .flatMap(interfaceRule -> interfaceRule.getInterface().stream())
                                .collect(Collectors.toSet())
                );
            }

            if (!receiverNameToReceiverProjectionConfigMap.containsKey(receiverName) || !targetReceiverNameToReceiverInterfacesMap.containsKey(receiverName)) {
                continue;
            }

            // Whole-entry replacement happens only for receivers flagged ignored. Receivers with
            // only some ignored interfaces go rule by rule.
            if (receiverNameToReceiverProjectionConfigMap.get(receiverName).isIgnored()) {
                // we remove source receiver interface rules and replace them with target object receiver interface rules.
                sourceReceiverInterfacesIterator.remove();
                ReceiverInterfaces targetReceiverInterfaces = targetReceiverNameToReceiverInterfacesMap.get(receiverName);
                // The target entry is queued and appended after the loop, so this iterator is not
                // disturbed. Replaced receivers end up at the end of the list.
                receiverInterfacesForAdding.add(targetReceiverInterfaces);

                // The CHANGE entry is logged only when the rule sets differ. The replacement
                // happens either way.
                if (!doReceiverInterfaceRulesEqual(sourceReceiverInterfaces.getReceiverInterfaceRule(), targetReceiverInterfaces.getReceiverInterfaceRule())) {
                    // if rules are the same, then it doesn't make any sense to show a change.
                    changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                            "Receiver interface rule",
                            ChangeOperation.CHANGE,
                            String.format(
                                    "Source receiver interface rules for receiver %s are fully replaced by target object rules",
                                    receiverName
                            )
                    ));
                }
            } else {
                copyIgnoredReceiverInterfaceRules(
                        sourceReceiverInterfaces,
                        changeLog,
                        receiverName,
                        receiverNameToIgnoredInterfaceFullNamesMap,
                        targetReceiverNameToInterfaceFullNameToInterfaceRuleMap,
                        targetReceiverNameToInterfaceNameWithMappingToInterfaceFullNamesMap,
                        receiverNameToNotExistentInterfacesMap
                );
            }
        }
        // Appending after the loop means the queued target entries are never visited by the loop
        // above.
        sourceReceiverInterfacesList.addAll(receiverInterfacesForAdding);
    }

    /**
     * Compares two rule lists as sets of full names built from each rule's first interface,
     * condition and mapping. Order and duplicates do not matter. Example: source {I1/a/M} against
     * target {I1/a/M, I2/b/M} leaves I2 in the symmetric difference, so the result is false.
     */
    private boolean doReceiverInterfaceRulesEqual(List<IntegratedConfigurationReceiverInterfaceRule> sourceReceiverInterfaceRules,
                                                  List<IntegratedConfigurationReceiverInterfaceRule> targetReceiverInterfaceRules) {
        Set<String> sourceReceiverInterfaceRuleFullNames = sourceReceiverInterfaceRules.stream()
                .map(interfaceRule -> ProIcoParser.getInterfaceRuleFullName(
                        TrackedObject.extractName(interfaceRule.getInterface().get(0)),
                        ProIcoParser.parseCondition(interfaceRule.getCondition()),
                        TrackedObject.extractName(interfaceRule.getMapping())
                )).collect(Collectors.toSet());
        Set<String> targetReceiverInterfaceRuleFullNames = targetReceiverInterfaceRules.stream()
                .map(interfaceRule -> ProIcoParser.getInterfaceRuleFullName(
                        TrackedObject.extractName(interfaceRule.getInterface().get(0)),
                        ProIcoParser.parseCondition(interfaceRule.getCondition()),
                        TrackedObject.extractName(interfaceRule.getMapping())
                )).collect(Collectors.toSet());
        return SetUtils.disjunction(sourceReceiverInterfaceRuleFullNames, targetReceiverInterfaceRuleFullNames).isEmpty();
    }

    /**
     * Each source rule is judged by its first interface's full name. If that name is ignored, a
     * target rule is looked up. On a hit the source rule is removed and the target rule is queued.
     * On a miss the rule's interfaces are recorded as not existent. Queued rules are appended
     * after the loop so the iterator stays valid.
     */
    private void copyIgnoredReceiverInterfaceRules(ReceiverInterfaces receiverInterfaces,
                                                   List<TransportChangeLogEntry> changeLog,
                                                   String receiverName,
                                                   Map<String, Set<String>> receiverNameToIgnoredInterfaceFullNamesMap,
                                                   Map<String, Map<String, IntegratedConfigurationReceiverInterfaceRule>> targetReceiverNameToInterfaceFullNameToInterfaceRuleMapMap,
                                                   Map<String, Map<String, List<String>>> targetReceiverNameToInterfaceNameWithMappingToInterfaceFullNamesMapMap,
                                                   Map<String, Set<DesignObjectID>> receiverNameToNotExistentInterfacesMap) {
        List<IntegratedConfigurationReceiverInterfaceRule> interfaceRulesForAdding = new ArrayList<>();
        Iterator<IntegratedConfigurationReceiverInterfaceRule> iterator = receiverInterfaces.getReceiverInterfaceRule().iterator();
        while (iterator.hasNext()) {
            IntegratedConfigurationReceiverInterfaceRule interfaceRule = iterator.next();
            String condition = ProIcoParser.parseCondition(interfaceRule.getCondition());
            String mapping = TrackedObject.extractName(interfaceRule.getMapping());
            String firstInterfaceName = ProIcoParser.getInterfaceRuleFullName(
                    TrackedObject.extractName(interfaceRule.getInterface().get(0)),
                    condition,
                    mapping
            );
            // Only the first interface is tested. validateInterfaces requires all interfaces of a
            // rule to share the ignored flag, so the first interface stands for the rule. The
            // lookup is not null, because the receiver is in the config map and both maps were
            // filled together.
            if (!receiverNameToIgnoredInterfaceFullNamesMap.get(receiverName).contains(firstInterfaceName)) {
                continue;
            }

            IntegratedConfigurationReceiverInterfaceRule targetInterfaceRule = findInterfaceRuleFromTargetIco(
                    receiverName,
                    interfaceRule,
                    condition,
                    mapping,
                    targetReceiverNameToInterfaceNameWithMappingToInterfaceFullNamesMapMap,
                    targetReceiverNameToInterfaceFullNameToInterfaceRuleMapMap
            );
            if (targetInterfaceRule != null) {
                iterator.remove();
                interfaceRulesForAdding.add(targetInterfaceRule);

                String targetCondition = ProIcoParser.parseCondition(targetInterfaceRule.getCondition());
                // Conditions are compared after parsing. An exact match is replaced silently, and
                // only a fallback match with a different condition is logged.
                if (!Objects.equals(condition, targetCondition)) {
                    changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                            "Receiver interface rule", ChangeOperation.CHANGE,
                            String.format(
                                    "Source receiver interface rule with operation %s, condition '%s', mapping '%s' and first interface %s is replaced by target object rule with the same receiver name and first interface name but different condition '%s'",
                                    interfaceRule.getOperation(),
                                    condition,
                                    mapping,
                                    firstInterfaceName,
                                    targetCondition
                            )
                    ));
                }
            } else {
                // The interfaces are added to any earlier set for the receiver, so when several
                // rules have no target match, the interfaces of all of them are kept.
                receiverNameToNotExistentInterfacesMap.computeIfAbsent(receiverName, k -> new HashSet<>()).addAll(interfaceRule.getInterface());
            }
        }
        receiverInterfaces.getReceiverInterfaceRule().addAll(interfaceRulesForAdding);
    }

    /**
     * Tries the source interfaces in order. For each one it first looks for an exact full-name
     * match in the target, then for any target full name with the same interface and mapping. The
     * first hit wins, and null means no interface matched. The receiver lookups are not null
     * because the caller only gets here when the target has the receiver.
     */
    private IntegratedConfigurationReceiverInterfaceRule findInterfaceRuleFromTargetIco(String receiverName,
                                                                                        IntegratedConfigurationReceiverInterfaceRule sourceInterfaceRule,
                                                                                        String condition,
                                                                                        String mapping,
                                                                                        Map<String, Map<String, List<String>>> targetReceiverNameToInterfaceNameWithMappingToInterfaceFullNamesMapMap,
                                                                                        Map<String, Map<String, IntegratedConfigurationReceiverInterfaceRule>> targetReceiverNameToInterfaceFullNameToInterfaceRuleMapMap) {
        for (DesignObjectID designObjectID : sourceInterfaceRule.getInterface()) {
            String interfaceName = TrackedObject.extractName(designObjectID);
            String interfaceFullName = ProIcoParser.getInterfaceRuleFullName(interfaceName, condition, mapping);
            IntegratedConfigurationReceiverInterfaceRule targetInterfaceRule = targetReceiverNameToInterfaceFullNameToInterfaceRuleMapMap.get(receiverName).get(interfaceFullName);
            if (targetInterfaceRule != null) {
                return targetInterfaceRule;
            }

            List<String> interfaceFullNamesWithDifferentCondition = targetReceiverNameToInterfaceNameWithMappingToInterfaceFullNamesMapMap
                    .get(receiverName)
                    .getOrDefault(String.format("%s|%s", interfaceName, mapping), new ArrayList<>());
            if (CollectionUtils.isEmpty(interfaceFullNamesWithDifferentCondition)) {
                // there's no interfaces with different conditions for the interface name and mapping
                continue;
            }
            // The first full name is chosen, which follows the order of rules and interfaces in
            // the target. Later conditions are never tried.
            interfaceFullName = interfaceFullNamesWithDifferentCondition.get(0);
            targetInterfaceRule = targetReceiverNameToInterfaceFullNameToInterfaceRuleMapMap.get(receiverName).get(interfaceFullName);
            if (targetInterfaceRule != null) {
                return targetInterfaceRule;
            }
        }

        return null;
    }

    private void removeExcludedOutboundProcessing(List<OutboundProcessing> outboundProcessingList,
                                                  Set<TransportChangeLogEntry> changeLog,
                                                  Map<String, Set<String>> receiverNameToExcludedInterfaceNames,
                                                  Map<String, ReceiverProjectionConfig> receiverNameToReceiverProjectionConfigMap) {
        outboundProcessingList.removeIf(outboundProcessing -> {
            String receiverName = outboundProcessing.getReceiver().toString();
            String interfaceName = TrackedObject.extractName(outboundProcessing.getReceiverInterface());
            boolean excludeOutboundProcessing =
                    receiverNameToReceiverProjectionConfigMap.containsKey(receiverName)
                            && receiverNameToReceiverProjectionConfigMap.get(receiverName).isExcluded()
                            || receiverNameToExcludedInterfaceNames.containsKey(receiverName)
                            && receiverNameToExcludedInterfaceNames.get(receiverName).contains(interfaceName);
            if (excludeOutboundProcessing) {
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Outbound processing",
                                ChangeOperation.DELETION,
                                String.format("Outbound processing for receiver %s and interface %s is excluded by projection", receiverName, interfaceName)
                        )
                );
            }
            return excludeOutboundProcessing;
        });
    }

    /**
     * Replaces source outbound processing in place, by index, with the target entry for the same
     * receiver and interface object. Positions in the list are kept. An entry is skipped when its
     * interface is not ignored, when the target has no matching entry, or when the interface was
     * recorded as missing from the target. Duplicate interfaces for one receiver in the target
     * make Collectors.toMap throw IllegalStateException.
     */
    private void replaceIgnoredOutboundProcessing(List<OutboundProcessing> sourceOutboundProcessingList,
                                                  List<TransportChangeLogEntry> changeLog,
                                                  List<OutboundProcessing> targetOutboundProcessingList,
                                                  Map<String, Set<String>> receiverNameToIgnoredInterfaceNamesMap,
                                                  Map<String, Set<DesignObjectID>> receiverNameToNotExistentInterfacesMap) {
        // An empty or null source list needs no replacement.
        if (CollectionUtils.isEmpty(sourceOutboundProcessingList)) {
            return;
        }
        Map<String, Map<DesignObjectID, OutboundProcessing>> targetReceiverNameToInterfaceToOutboundProcessingMap = targetOutboundProcessingList.stream()
                .collect(
                        Collectors.groupingBy(
                                outboundProcessing -> outboundProcessing.getReceiver().toString(),
                                Collectors.toMap(OutboundProcessing::getReceiverInterface, Function.identity())
                        )
                );
        for (int outboundProcessingIndex = 0; outboundProcessingIndex < sourceOutboundProcessingList.size(); outboundProcessingIndex++) {
            OutboundProcessing sourceOutboundProcessing = sourceOutboundProcessingList.get(outboundProcessingIndex);
            String receiverName = sourceOutboundProcessing.getReceiver().toString();
            String interfaceName = TrackedObject.extractName(sourceOutboundProcessing.getReceiverInterface());
            // The ignored check uses the plain interface name, while the target lookup below uses
            // the DesignObjectID object and its equals.
            if (!receiverNameToIgnoredInterfaceNamesMap.containsKey(receiverName)
                    || !receiverNameToIgnoredInterfaceNamesMap.get(receiverName).contains(interfaceName)) {
                continue;
            }
            if (!targetReceiverNameToInterfaceToOutboundProcessingMap.containsKey(receiverName)
                    || !targetReceiverNameToInterfaceToOutboundProcessingMap.get(receiverName).containsKey(sourceOutboundProcessing.getReceiverInterface())) {
                continue;
            }
            if (receiverNameToNotExistentInterfacesMap.containsKey(receiverName) && receiverNameToNotExistentInterfacesMap.get(receiverName).contains(sourceOutboundProcessing.getReceiverInterface())) {
                continue;
            }

            OutboundProcessing targetOutboundProcessing = targetReceiverNameToInterfaceToOutboundProcessingMap.get(receiverName).get(sourceOutboundProcessing.getReceiverInterface());
            // The entry is swapped even when the channels match. Only the log entry below is
            // skipped in that case.
            sourceOutboundProcessingList.set(outboundProcessingIndex, targetOutboundProcessing);
            if (Objects.equals(sourceOutboundProcessing.getCommunicationChannel().toString(), targetOutboundProcessing.getCommunicationChannel().toString())) {
                // if both source and target channels are equal, that it doesn't make any sense to show a change
                continue;
            }

            changeLog.add(
                    TransportChangeLogEntry.createTransportChangeLogEntry(
                            "Outbound processing",
                            ChangeOperation.CHANGE,
                            String.format(
                                    "Source outbound processing related to receiver %s and interface %s with channel %s is replaced by outbound processing from target object with channel %s.",
                                    receiverName,
                                    interfaceName,
                                    sourceOutboundProcessing.getCommunicationChannel().toString(),
                                    targetOutboundProcessing.getCommunicationChannel().toString()
                            )
                    )
            );
        }
    }

    /**
     * Walks every interface now in the source receiver interfaces and copies the target's outbound
     * processing when the source has none for that receiver and interface. Source coverage is
     * collected before the walk and is not updated during it.
     */
    private void copyMissingOutboundProcessingFromTargetObject(List<OutboundProcessing> sourceOutboundProcessingList,
                                                               List<TransportChangeLogEntry> changeLog,
                                                               List<ReceiverInterfaces> sourceReceiverInterfacesList,
                                                               List<OutboundProcessing> targetOutboundProcessingList) {
        // When the source has no outbound processing at all, nothing is copied, even when the
        // target has some.
        if (CollectionUtils.isEmpty(sourceOutboundProcessingList)) {
            return;
        }
        Map<String, Map<DesignObjectID, OutboundProcessing>> targetReceiverNameToInterfaceToOutboundProcessingMapMap = targetOutboundProcessingList
                .stream()
                .collect(
                        Collectors.groupingBy(
                                outboundProcessing -> outboundProcessing.getReceiver().toString(),
                                Collectors.toMap(OutboundProcessing::getReceiverInterface, Function.identity())
                        )
                );

        Map<String, Set<DesignObjectID>> sourceReceiverNameToInterfacesMap = sourceOutboundProcessingList.stream()
                .collect(
                        Collectors.groupingBy(outboundProcessing -> outboundProcessing.getReceiver().toString(),
                                Collectors.mapping(OutboundProcessing::getReceiverInterface, Collectors.toSet())
                        )
                );

        sourceReceiverInterfacesList.forEach(receiverInterfaces -> {
            String receiverName = receiverInterfaces.getReceiver().toString();
            receiverInterfaces.getReceiverInterfaceRule().forEach(interfaceRule -> {
                interfaceRule.getInterface().forEach(designObjectID -> {
                    String interfaceName = TrackedObject.extractName(designObjectID);
                    // A receiver without source outbound processing counts as having none of its
                    // interfaces. Nothing is copied when the target has no outbound processing
                    // for this receiver and interface.
                    OutboundProcessing targetOutboundProcessing = targetReceiverNameToInterfaceToOutboundProcessingMapMap
                            .getOrDefault(receiverName, new HashMap<>()).get(designObjectID);
                    if (targetOutboundProcessing != null
                            && !sourceReceiverNameToInterfacesMap.getOrDefault(receiverName, new HashSet<>()).contains(designObjectID)) {
                        sourceOutboundProcessingList.add(targetOutboundProcessing);
                        changeLog.add(
                                TransportChangeLogEntry.createTransportChangeLogEntry(
                                        "Outbound processing",
                                        ChangeOperation.CREATION,
                                        String.format("Outbound processing related to receiver %s and interface %s is copied from target object", receiverName, interfaceName)
                                )
                        );
                    }
                });
            });
        });
    }

    /**
     * Removes source outbound processing whose receiver has no receiver interfaces entry, or whose
     * interface object is not listed for that receiver. Each removal is logged as a deletion.
     */
    private void deleteOldRedundantSourceOutboundProcessing(List<OutboundProcessing> sourceOutboundProcessingList,
                                                            List<TransportChangeLogEntry> changeLog,
                                                            List<ReceiverInterfaces> sourceReceiverInterfacesList) {
        if (CollectionUtils.isEmpty(sourceOutboundProcessingList)) {
            return;
        }
        Map<String, Set<DesignObjectID>> sourceReceiverNameToInterfacesMap = new HashMap<>();
        // When a receiver appears in more than one entry, put keeps only the interfaces of the
        // last one.
        sourceReceiverInterfacesList.forEach(receiverInterfaces ->
                sourceReceiverNameToInterfacesMap.put(
                        receiverInterfaces.getReceiver().toString(),
                        receiverInterfaces.getReceiverInterfaceRule().stream()
                                .flatMap(rule -> rule.getInterface().stream())
                                .collect(Collectors.toSet())
                )
        );

        sourceOutboundProcessingList.removeIf(outboundProcessing -> {
            String receiverName = outboundProcessing.getReceiver().toString();
            String interfaceName = TrackedObject.extractName(outboundProcessing.getReceiverInterface());

            boolean removeOutboundProcessing = !sourceReceiverNameToInterfacesMap.containsKey(receiverName)
                    || !sourceReceiverNameToInterfacesMap.get(receiverName).contains(outboundProcessing.getReceiverInterface());
            if (removeOutboundProcessing) {
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Outbound processing",
                                ChangeOperation.DELETION,
                                String.format("Outbound processing related to receiver %s and interface %s is removed because that receiver/interface " +
                                        "entry is no longer in the object model", receiverName, interfaceName)
                        )
                );
            }
            return removeOutboundProcessing;
        });
    }

    /**
     * Groups a receiver's interface configs by condition and mapping, with each group standing for
     * one interface rule. It reports interfaces that are both excluded and ignored, and groups
     * where only some interfaces are ignored. Totals over all interfaces are then compared with
     * the receiver's own flags. With no interface configs both totals stay true.
     */
    private void validateInterfaces(ReceiverProjectionConfig receiverProjectionConfig,
                                    Landscape landscape,
                                    TrackedObject trackedObject,
                                    List<TransportConfigurationValidationError> validationErrors) {
        boolean allInterfacesAreExcluded = true;
        boolean allInterfacesAreIgnored = true;
        Map<String, List<InterfaceProjectionConfig>> conditionAndMappingToInterfaceProjectionConfigsMap = receiverProjectionConfig.getInterfaceProjectionConfigs()
                .stream()
                .collect(Collectors.groupingBy(
                        interfaceProjectionConfig1 -> String.format("%s|%s", interfaceProjectionConfig1.getCondition(), interfaceProjectionConfig1.getMapping()),
                        Collectors.toList()
                ));

        for (List<InterfaceProjectionConfig> interfaceProjectionConfigs : conditionAndMappingToInterfaceProjectionConfigsMap.values()) {
            boolean allInterfacesAreIgnoredInRule = true;
            boolean atLeastOneInterfaceIsIgnoredInRule = false;
            for (InterfaceProjectionConfig interfaceProjectionConfig : interfaceProjectionConfigs) {
                if (interfaceProjectionConfig.isExcluded() && interfaceProjectionConfig.isIgnored()) {
                    String errorMessage;
                    // The message leaves out the condition when it is empty or null, but the
                    // mapping is printed either way.
                    if (StringUtils.isEmpty(interfaceProjectionConfig.getCondition())) {
                        errorMessage = String.format(
                                "Interface %s without condition and mapping %s from Receiver %s can't be excluded and ignored",
                                interfaceProjectionConfig.getName(),
                                interfaceProjectionConfig.getMapping(),
                                receiverProjectionConfig.getName()
                        );
                    } else {
                        errorMessage = String.format(
                                "Interface %s with condition %s and mapping %s from Receiver %s can't be excluded and ignored",
                                interfaceProjectionConfig.getName(),
                                interfaceProjectionConfig.getCondition(),
                                interfaceProjectionConfig.getMapping(),
                                receiverProjectionConfig.getName()
                        );
                    }

                    validationErrors.add(
                            new TransportConfigurationValidationError(landscape, trackedObject, errorMessage)
                    );
                }
                allInterfacesAreExcluded &= interfaceProjectionConfig.isExcluded();
                allInterfacesAreIgnored &= interfaceProjectionConfig.isIgnored();
                allInterfacesAreIgnoredInRule &= interfaceProjectionConfig.isIgnored();
                atLeastOneInterfaceIsIgnoredInRule |= interfaceProjectionConfig.isIgnored();
            }
            // The XOR is true only for a partial group. Example: interfaces ignored, ignored, not
            // ignored give all=false and any=true, so an error is added. All three ignored give
            // true and true, and none ignored give false and false, so neither adds an error.
            if (allInterfacesAreIgnoredInRule ^ atLeastOneInterfaceIsIgnoredInRule) {
                validationErrors.add(
                        new TransportConfigurationValidationError(
                                landscape,
                                trackedObject,
                                String.format(
                                        "Cannot to ignore not all interfaces in interface rule. Mark Ignored/Not Ignored all interfaces with mapping: %s and condition: %s",
                                        interfaceProjectionConfigs.get(0).getMapping(),
                                        interfaceProjectionConfigs.get(0).getCondition()
                                )
                        )
                );
            }
        }
        // The totals cover every group of the receiver, so they hold only when every interface of
        // the receiver carries the flag.
        checkThatIfAllInterfacesAreExcludedThenReceiverIsExcluded(receiverProjectionConfig, allInterfacesAreExcluded, landscape, trackedObject, validationErrors);
        checkThatIfAllInterfacesAreIgnoredThenReceiverIsIgnored(receiverProjectionConfig, allInterfacesAreIgnored, landscape, trackedObject, validationErrors);
    }

    /**
     * The XOR flags a mismatch in either direction. Example: an excluded receiver with one
     * interface not excluded gives false XOR true, so an error is added. A receiver that is not
     * excluded but has all interfaces excluded also errs.
     */
    private void checkThatIfAllInterfacesAreExcludedThenReceiverIsExcluded(ReceiverProjectionConfig receiverProjectionConfig,
                                                                           boolean allInterfacesAreExcluded,
                                                                           Landscape landscape,
                                                                           TrackedObject trackedObject,
                                                                           List<TransportConfigurationValidationError> validationErrors) {
        if (allInterfacesAreExcluded ^ receiverProjectionConfig.isExcluded()) {
            String errorMessage;
            if (receiverProjectionConfig.isExcluded()) {
                errorMessage = String.format("Receiver %s is excluded, so all his interfaces should be excluded", receiverProjectionConfig.getName());
            } else {
                errorMessage = String.format("Receiver %s should be excluded, because all his interfaces are excluded", receiverProjectionConfig.getName());
            }
            validationErrors.add(new TransportConfigurationValidationError(landscape, trackedObject, errorMessage));
        }
    }

    /**
     * Same two-way check as for exclusion, applied to the ignored flags.
     */
    private void checkThatIfAllInterfacesAreIgnoredThenReceiverIsIgnored(ReceiverProjectionConfig receiverProjectionConfig,
                                                                         boolean allInterfacesAreIgnored,
                                                                         Landscape landscape,
                                                                         TrackedObject trackedObject,
                                                                         List<TransportConfigurationValidationError> validationErrors) {
        if (allInterfacesAreIgnored ^ receiverProjectionConfig.isIgnored()) {
            String errorMessage;
            if (receiverProjectionConfig.isIgnored()) {
                errorMessage = String.format("Receiver %s is ignored, so all his interfaces should be ignored", receiverProjectionConfig.getName());
            } else {
                errorMessage = String.format("Receiver %s should be ignored, because all his interfaces are ignored", receiverProjectionConfig.getName());
            }
            validationErrors.add(new TransportConfigurationValidationError(landscape, trackedObject, errorMessage));
        }
    }

    /**
     * The 750 model is used when present. Otherwise the non-750 configuration is read.
     */
    private List<ReceiverProjectionConfig> getReceiverProjectionConfigsFromCommonIntegratedConfiguration(CommonIntegratedConfiguration commonIntegratedConfiguration) {
        if (commonIntegratedConfiguration.getIntegratedConfiguration750() != null) {
            return buildReceiverProjectionConfigs(
                    commonIntegratedConfiguration.getIntegratedConfiguration750().getReceiverInterfaces()
            );
        }
        return buildReceiverProjectionConfigs(
                commonIntegratedConfiguration.getIntegratedConfiguration().getReceiverInterfaces()
        );
    }

    /**
     * Builds one receiver config per receiver interfaces entry, named by the receiver's toString.
     * It adds one interface config per interface of each rule, holding the plain interface name,
     * the parsed condition and the mapping name. An interface listed in two rules appears twice,
     * once per condition and mapping.
     */
    private List<ReceiverProjectionConfig> buildReceiverProjectionConfigs(List<ReceiverInterfaces> receiverInterfacesList) {
        List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();
        receiverInterfacesList.forEach(receiverInterfaces -> {
            ReceiverProjectionConfig receiverProjectionConfig = ReceiverProjectionConfig.builder()
                    .name(receiverInterfaces.getReceiver().toString())
                    .build();
            receiverInterfaces.getReceiverInterfaceRule().forEach(receiverInterfaceRule -> {
                receiverInterfaceRule.getInterface().forEach(receiverInterface ->
                        receiverProjectionConfig.getInterfaceProjectionConfigs().add(
                                InterfaceProjectionConfig.builder()
                                        .name(TrackedObject.extractName(receiverInterface))
                                        .condition(ProIcoParser.parseCondition(receiverInterfaceRule.getCondition()))
                                        .mapping(TrackedObject.extractName(receiverInterfaceRule.getMapping()))
                                        .build()
                        )
                );
            });
            receiverProjectionConfigs.add(receiverProjectionConfig);
        });
        return receiverProjectionConfigs;
    }

    /**
     * Drops stored receivers missing from the current list, matched by name. It also drops stored
     * interface configs that have no equal entry in the current receiver's list, as judged by
     * InterfaceProjectionConfig equals.
     */
    private void removeDeletedReceiversAndInterfaces(List<ReceiverProjectionConfig> existingReceiverProjectionConfigs,
                                                     List<ReceiverProjectionConfig> currentReceiverProjectionConfigs) {
        Map<String, ReceiverProjectionConfig> currentReceiverToReceiverProjectionConfigMap =
                Utils.buildIdToObjectMap(currentReceiverProjectionConfigs, ReceiverProjectionConfig::getName);
        Iterator<ReceiverProjectionConfig> existingReceiverProjectionConfigIterator = existingReceiverProjectionConfigs.iterator();
        while (existingReceiverProjectionConfigIterator.hasNext()) {
            ReceiverProjectionConfig existingReceiverProjectionConfig = existingReceiverProjectionConfigIterator.next();
            if (currentReceiverToReceiverProjectionConfigMap.containsKey(existingReceiverProjectionConfig.getName())) {
                List<InterfaceProjectionConfig> currentInterfaceProjectionConfigs =
                        currentReceiverToReceiverProjectionConfigMap.get(existingReceiverProjectionConfig.getName()).getInterfaceProjectionConfigs();
                existingReceiverProjectionConfig.getInterfaceProjectionConfigs()
                        .removeIf(interfaceProjectionConfig -> !currentInterfaceProjectionConfigs.contains(interfaceProjectionConfig));

            } else {
                existingReceiverProjectionConfigIterator.remove();
            }
        }
    }

    /**
     * Appends current receivers missing from the stored list, and current interface configs
     * missing from a stored receiver. The current objects themselves are added to the stored list.
     */
    private void addCreatedReceiversAndInterfaces(List<ReceiverProjectionConfig> existingReceiverProjectionConfigs,
                                                  List<ReceiverProjectionConfig> currentReceiverProjectionConfigs) {
        Map<String, ReceiverProjectionConfig> existingReceiverToReceiverProjectionConfigMap =
                Utils.buildIdToObjectMap(existingReceiverProjectionConfigs, ReceiverProjectionConfig::getName);
        currentReceiverProjectionConfigs.forEach(currentReceiverProjectionConfig -> {
            if (existingReceiverToReceiverProjectionConfigMap.containsKey(currentReceiverProjectionConfig.getName())) {
                currentReceiverProjectionConfig.getInterfaceProjectionConfigs().forEach(currentInterfaceProjectionConfig -> {
                    ReceiverProjectionConfig existingReceiverToReceiverProjectionConfig =
                            existingReceiverToReceiverProjectionConfigMap.get(currentReceiverProjectionConfig.getName());
                    if (!existingReceiverToReceiverProjectionConfig.getInterfaceProjectionConfigs().contains(currentInterfaceProjectionConfig)) {
                        existingReceiverToReceiverProjectionConfig.getInterfaceProjectionConfigs().add(currentInterfaceProjectionConfig);
                    }
                });
            } else {
                existingReceiverProjectionConfigs.add(currentReceiverProjectionConfig);
            }
        });
    }

    /**
     * Unlike the payload listing method, this one checks for a missing payload and throws
     * ApplicationException naming the payload id.
     */
    private CommonIntegratedConfiguration getCommonIntegratedConfigurationByTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", trackedObject.getPayloadId()));
        }

        return IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload.getDecompressedPayload());
    }

    private void removeIgnoredReceiversFromSourceReceiverRule(CommonReceiverRule sourceReceiverRule,
                                                              List<TransportChangeLogEntry> changeLog,
                                                              Set<String> ignoredReceiverNamesFromCurrentRule) {
        // The receiver list is taken before removal, so each log message shows the rule's
        // receivers as they were before anything was removed.
        List<String> sourceReceiverRuleReceivers = sourceReceiverRule.getReceiversAsStrings().stream()
                .distinct()
                .collect(Collectors.toList());
        sourceReceiverRule.removeReceiverIf(receiverName -> {
            boolean removeReceiver = ignoredReceiverNamesFromCurrentRule.contains(receiverName);
            if (removeReceiver) {
                changeLog.add(
                        TransportChangeLogEntry.createTransportChangeLogEntry(
                                "Receiver",
                                ChangeOperation.DELETION,
                                String.format(
                                        "Receiver %s is removed from source receiver rule with receivers set %s because it's ignored. Rules from target object related to the same receiver will be added instead.",
                                        receiverName,
                                        sourceReceiverRuleReceivers
                                )
                        )
                );
            }

            return removeReceiver;
        });
    }

    /**
     * Reads the projection configs from the transport configuration data held by the current
     * transport configuration.
     */
    private List<ReceiverProjectionConfig> getReceiverProjectionConfigsFromCurrentTransportConfiguration(
            CurrentTransportConfiguration currentTransportConfiguration) {
        return getReceiverProjectionConfigsFromTransportConfigurationData(
                currentTransportConfiguration.getTransportConfigurationData()
        );
    }

    /**
     * Reads the configs through a ProIcoTransportConfigurationData view of the data, and returns
     * whatever list is stored there, which can be null.
     */
    private List<ReceiverProjectionConfig> getReceiverProjectionConfigsFromTransportConfigurationData(
            TransportConfigurationData currentTransportConfiguration) {
        return currentTransportConfiguration.as(ProIcoTransportConfigurationData.class).getReceiverProjectionConfigs();
    }
}
