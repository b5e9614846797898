/*
 * Prepares an integrated configuration (ICO) from a serialized source payload in the form it will
 * be uploaded to a target landscape item, and records how it differs from either the target's
 * current copy or the source. enrichSourceObject runs a fixed sequence: deserialize and rebuild
 * the object in the model variant the target agent supports under a mapped ID, read the target's
 * copy, apply routing-rule conditions, apply projection and child object name mapping in an order
 * the configuration chooses, optionally merge with the target copy, then compare. Every step edits
 * the same prepared object in place, so the order of calls decides the result. Any failure reaches
 * the caller as an ApplicationException naming the source object.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.routingrules.InterfaceRuleConfig;
import com.garravan.irt.common.model.devops.routingrules.ReceiverRuleConfig;
import com.garravan.irt.common.model.devops.routingrules.RoutingRulesConfig;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.ChildObjectNameMapping;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.IntegratedConfigurationComparator;
import com.garravan.irt.devops.transport.objectcomparison.ObjectComparator;
import com.garravan.irt.devops.transport.pro.ProObjectNameMappingDuringTransportService;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeOperation;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.SourceObjectStatePreparationResult;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.CommonReceiverRule;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service built by constructor injection; the first three collaborators go to the base
 * SourceObjectStateProcessor and the remaining four are used by the preparation steps here.
 */
@Service
public class ProIcoSourceObjectStateProcessor extends SourceObjectStateProcessor<CommonIntegratedConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(ProIcoSourceObjectStateProcessor.class);

    /**
     * Used twice: its service availability on the target agent decides which model variant the
     * prepared object takes, and it reads the target copy when that variant is the 750 one.
     */
    private final IntegratedConfiguration750Client integratedConfiguration750Client;

    /**
     * Reads the target copy when the prepared object is not in the 750 variant.
     */
    private final IntegratedConfigurationClient integratedConfigurationClient;

    /**
     * Supplies the message header ID the prepared object carries on the target side.
     */
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    /**
     * Performs the merge with the target copy and the exclude and ignore projection steps.
     */
    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;

    public ProIcoSourceObjectStateProcessor(
        AgentDao agentDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        IntegratedConfigurationClient integratedConfigurationClient,
        ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService,
        ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService
    ) {
        // Agent access, blob storage and the simple transport configuration service belong to the
        // base class.
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
    }

    /**
     * Returns the prepared object, the target copy (null when the target has none) and a change
     * log. Both projection calls pass the target copy, which can be null, and only one of them
     * runs per call, chosen by the configuration flag.
     */
    @Override
    public SourceObjectStatePreparationResult<CommonIntegratedConfiguration> enrichSourceObject(
        TrackedObject icoTrackedObject,
        CurrentTransportConfiguration currentTransportConfiguration,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        ConnectionProperties targetAgentConnectionProperties,
        byte[] sourceObjectPayload, boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        boolean batchMode
    ) {
        log.debug("Enriching source object {} to prepare the state for transport in landscape {}. Source landscape item: {}, target landscape item: {}, source transport item: {}",
            icoTrackedObject.getName(), landscape.getName(), sourceLandscapeItem, targetLandscapeItem, sourceTransportItem
        );
        try {
            // Deserializes the payload and sets the mapped ID; everything after this works on that
            // object.
            CommonIntegratedConfiguration preparedObject = prepareObjectForTransport(
                landscape,
                icoTrackedObject,
                sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, sourceObjectPayload, targetAgentConnectionProperties, batchMode
            );

            // Must follow preparation, since the lookup uses the prepared object's mapped ID and
            // its model variant, so it finds the copy stored under the target-side name.
            Optional<CommonIntegratedConfiguration> existingTargetObject = loadLatestVersionFromTargetSystem(targetAgentConnectionProperties, preparedObject);

            // Routing conditions are applied while the rules still carry their source-side order,
            // before any projection, renaming or merge changes the receiver lists.
            applyRoutingRulesConfig(currentTransportConfiguration, preparedObject);

            // Chooses where projection runs: before child name mapping, with projection rules as
            // written (source receiver names), or after mapping and merge, with rule names mapped
            // to target names.
            boolean executeProjectionBeforeMapping = currentTransportConfiguration.getTransportConfigurationData()
                .as(ProIcoTransportConfigurationData.class).isApplyProjectionBeforeNameMapping();

            // Exactly one of this block and the one after the merge runs, since the two conditions
            // are opposite.
            if (executeProjectionBeforeMapping) {
                applyProjectionToPreparedIntegratedConfiguration(
                    preparedObject,
                    existingTargetObject.orElse(null),
                    currentTransportConfiguration,
                    sourceLandscapeItem.getId(),
                    targetLandscapeItem.getId(),
                    false
                );
            }

            // Renames child objects and applies the description parameter, but only for landscapes
            // using integrated transport management.
            applyTransportConfiguration(preparedObject, landscape, icoTrackedObject, sourceLandscapeItem, targetLandscapeItem, currentTransportConfiguration);

            // Runs after mapping, so receivers in the prepared object and in the target copy are
            // compared under the same names.
            mergeReceiversAndInterfacesIfNeeds(
                preparedObject,
                existingTargetObject.orElse(null),
                currentTransportConfiguration
            );

            // Passes true so the projection rules' receiver names are mapped first, matching the
            // already renamed receivers.
            if (!executeProjectionBeforeMapping) {
                applyProjectionToPreparedIntegratedConfiguration(
                    preparedObject,
                    existingTargetObject.orElse(null),
                    currentTransportConfiguration,
                    sourceLandscapeItem.getId(),
                    targetLandscapeItem.getId(),
                    true
                );
            }

            // Runs last so the change log reflects every edit made above.
            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject,
                compareCurrentTargetAndPreparedForUploadIfPossible,
                existingTargetObject,
                sourceObjectPayload
            );

            return new SourceObjectStatePreparationResult<>(
                TrackedObjectType.ICO,
                preparedObject,
                existingTargetObject.orElse(null),
                changeLog
            );
        } catch (DirectoryOperationException ex) {
            // Caught before the general handler because it is more specific; Java rejects a
            // subclass catch after its superclass. The message is built from the exception by
            // ExceptionHandler.
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(
                ex,
                String.format("Error occurred during preparation of source object %s to transport/review", icoTrackedObject.getName())
            ));
        } catch (Exception ex) {
            // Everything else, including the ApplicationException thrown for a projection name
            // conflict, is wrapped again with the object name and the cause's message.
            throw new ApplicationException(String.format(
                "Error occurred during preparation of source object %s to transport/review: %s",
                icoTrackedObject.getName(),
                ex.getMessage()
            ), ex);
        }
    }

    /**
     * Picks the baseline to compare against and builds a change log labelled with that scope.
     * Example: the caller asks for target comparison but the target has no copy, so the source
     * payload is the baseline and the scope stays SOURCE_VS_PREPARED.
     */
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(
        CommonIntegratedConfiguration preparedObject,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        Optional<CommonIntegratedConfiguration> existingTargetObject,
        byte[] sourceObjectPayload
    ) {
        // Default scope, kept unless the target copy is used below.
        ChangeScope changeScope = ChangeScope.SOURCE_VS_PREPARED;

        CommonIntegratedConfiguration oldObjectToCompare;
        // The target copy is used only when the caller asks for it and the target has one.
        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            // Deserialized again from the payload because the object from the first
            // deserialization has been edited in place; this gives the source as it was.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(sourceObjectPayload);
        }

        ObjectComparator modelComparator = IntegratedConfigurationComparator
            .builder()
            .changeScope(changeScope)
            .oldIntegratedConfiguration(oldObjectToCompare)
            .newIntegratedConfiguration(preparedObject)
            .build();

        // The comparator both finds and logs the differences; its entries go into the change log
        // under the chosen scope.
        return new ChangeLog(changeScope, modelComparator.compareAndLogChanges());
    }

    /**
     * Builds a fresh object from the payload in the variant the target agent supports, converting
     * between variants when the payload holds only the other one, and gives it the mapped ID.
     */
    private CommonIntegratedConfiguration prepareObjectForTransport(
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        byte[] sourceObjectPayload,
        ConnectionProperties targetAgentConnectionProperties,
        boolean batchMode
    ) {
        log.debug("preparing ICO {} for review/transport", sourceTrackedObject.getName());
        // Start time for the elapsed milliseconds logged at the end.
        long startTime = System.currentTimeMillis();
        // 1st step: deserialize object
        CommonIntegratedConfiguration preparedIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(sourceObjectPayload);

        // Resolved before the variant is chosen, then set as the ID in whichever branch runs
        // below.
        MessageHeaderID mappedMessageHeaderID = proObjectNameMappingDuringTransportService.getMappedMessageHeaderId(
            sourceTrackedObject,
            landscape,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            batchMode
        );
        // 3rd step: adapt model due to service availability
        CommonIntegratedConfiguration preparedCommonIntegratedConfiguration;
        // Asks the target agent, not the source, so the object is built for what the target can
        // accept.
        if (integratedConfiguration750Client.isServiceAvailable(targetAgentConnectionProperties)) {
            IntegratedConfiguration750 integratedConfiguration750 = preparedIntegratedConfiguration.getIntegratedConfiguration750();
            // The payload may hold only the other variant; in that case it is converted from the
            // non-750 model.
            if (integratedConfiguration750 == null) {
                integratedConfiguration750 = IntegratedConfiguration750ToIntegratedConfigurationMapper.integratedConfigurationToIntegratedConfiguration750(preparedIntegratedConfiguration.getIntegratedConfiguration());
            }
            // The ID is set on the object that gets wrapped, so the mapped ID replaces the source
            // ID in the result.
            integratedConfiguration750.setIntegratedConfigurationID(mappedMessageHeaderID);
            // A new wrapper around the chosen variant; later steps branch on is750() of this
            // wrapper to pick the model and client.
            preparedCommonIntegratedConfiguration = new CommonIntegratedConfiguration(integratedConfiguration750);
        } else {
            IntegratedConfiguration integratedConfiguration = preparedIntegratedConfiguration.getIntegratedConfiguration();
            if (integratedConfiguration == null) {
                // Mirror of the branch above: converts from the 750 model when the payload has no
                // non-750 form.
                integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper.integratedConfiguration750ToIntegratedConfiguration(preparedIntegratedConfiguration.getIntegratedConfiguration750());
            }
            integratedConfiguration.setIntegratedConfigurationID(mappedMessageHeaderID);
            preparedCommonIntegratedConfiguration = new CommonIntegratedConfiguration(integratedConfiguration);
        }
        log.debug("preparing ICO {} for review/transport completed in {} ms", sourceTrackedObject.getName(), System.currentTimeMillis() - startTime);
        return preparedCommonIntegratedConfiguration;
    }

    /**
     * Applies receiver rule conditions, then interface rule conditions, and gathers one change
     * entry for each condition it changes.
     */
    private List<TransportChangeLogEntry> applyRoutingRulesConfig(
        CurrentTransportConfiguration currentTransportConfiguration,
        CommonIntegratedConfiguration preparedIntegratedConfiguration
    ) {
        List<TransportChangeLogEntry> transportChangeLogEntries = new ArrayList<>();
        ProIcoTransportConfigurationData configurationData =
            currentTransportConfiguration.getTransportConfigurationData().as(ProIcoTransportConfigurationData.class);
        RoutingRulesConfig routingRulesConfig = configurationData.getRoutingRulesConfig();
        // No routing configuration means no condition is touched and the list comes back empty.
        if (routingRulesConfig == null) {
            log.debug("routingRulesConfig is null");
            return transportChangeLogEntries;
        }
        applyReceiverRules(preparedIntegratedConfiguration, routingRulesConfig, transportChangeLogEntries);
        applyInterfaceRules(preparedIntegratedConfiguration, routingRulesConfig, transportChangeLogEntries);
        return transportChangeLogEntries;
    }

    /**
     * For each rule paired with a config, compares the rule's parsed condition with the config's
     * condition string; on a difference a blank config removes the condition and any other value
     * replaces it. Example: rule condition parses to "a=1" and config says "a=2", so the config
     * condition is set and a CHANGE entry records "a=1" to "a=2"; equal strings leave the rule
     * alone.
     */
    private void applyReceiverRules(
        CommonIntegratedConfiguration preparedIntegratedConfiguration,
        RoutingRulesConfig routingRulesConfig,
        List<TransportChangeLogEntry> changeLog
    ) {
        List<ReceiverRuleConfig> receiverRuleConfigs = routingRulesConfig.getReceiverRuleConfigs();
        // These are the live rule objects of the prepared object, so setting a condition below
        // edits that object directly.
        List<CommonReceiverRule> receiverRule = preparedIntegratedConfiguration.getReceivers().getReceiverRules();
        // Rules are paired with configs by position, so the config list must be in the same order
        // as the object's receiver rules. Rules beyond the end of a shorter list keep their own
        // condition.
        for (int i = 0; i < receiverRule.size() && i < receiverRuleConfigs.size(); i++) {
            CommonReceiverRule commonReceiverRule = receiverRule.get(i);
            ReceiverRuleConfig receiverRuleConfig = receiverRuleConfigs.get(i);

            // Parsed to a string so it can be compared with the string form of the config
            // condition.
            String commonReceiverRuleCondition = ProIcoParser.parseCondition(commonReceiverRule.getCondition());
            String receiverRuleConfigCondition = receiverRuleConfig.getConditionAsString();
            if (!Objects.equals(commonReceiverRuleCondition, receiverRuleConfigCondition)) {

                // A blank config condition, including whitespace only, means the condition is
                // removed and a deletion entry keeps the old text.
                if (StringUtils.isBlank(receiverRuleConfigCondition)) {
                    commonReceiverRule.setCondition(null);
                    changeLog.add(TransportChangeLogEntry.createForDeletion(
                        String.format("Operation '%s' and Receivers '%s'", receiverRuleConfig.getOperation(), receiverRuleConfig.getReceiversAsString()),
                        commonReceiverRuleCondition,
                        String.format("condition '%s' is removed'", commonReceiverRuleCondition)
                    ));
                } else {
                    // Sets the config's condition object, not its string form, on the rule.
                    commonReceiverRule.setCondition(receiverRuleConfig.getCondition());
                    changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                        String.format("Operation '%s' and Receivers '%s'", receiverRuleConfig.getOperation(), receiverRuleConfig.getReceiversAsString()),
                        ChangeOperation.CHANGE,
                        commonReceiverRuleCondition, receiverRuleConfigCondition,
                        String.format("condition is changed from '%s' to '%s'", commonReceiverRuleCondition, receiverRuleConfigCondition)
                    ));
                }
            }
        }
    }

    /**
     * Same condition rules as for receiver rules, applied per receiver: configs are grouped by
     * receiver name and paired with that receiver's interface rules by index.
     */
    private void applyInterfaceRules(
        CommonIntegratedConfiguration preparedIntegratedConfiguration,
        RoutingRulesConfig routingRulesConfig,
        List<TransportChangeLogEntry> changeLog
    ) {
        // Groups the interface rule configs under their receiver name, giving each receiver its
        // own list of configs.
        Map<String, List<InterfaceRuleConfig>> receiverNameToInterfaceRuleConfigs = Utils.buildMultiValueMapFromList(
            routingRulesConfig.getInterfaceRuleConfigs(),
            InterfaceRuleConfig::getReceiverName,
            Function.identity()
        );

        for (ReceiverInterfaces receiverInterface : preparedIntegratedConfiguration.getReceiverInterfaces()) {
            // The receiver's string form is the lookup key, so receiver names in the configs must
            // match that form exactly.
            String receiverName = receiverInterface.getReceiver().toString();
            // Within a receiver, configs are also paired by position. Interface rules without a
            // config, as all of a receiver that has no config, keep their own condition.
            List<InterfaceRuleConfig> interfaceRuleConfigs = receiverNameToInterfaceRuleConfigs.getOrDefault(receiverName, Collections.emptyList());
            List<IntegratedConfigurationReceiverInterfaceRule> receiverInterfaceRule = receiverInterface.getReceiverInterfaceRule();
            for (int i = 0; i < receiverInterfaceRule.size() && i < interfaceRuleConfigs.size(); i++) {
                IntegratedConfigurationReceiverInterfaceRule interfaceRule = receiverInterfaceRule.get(i);

                InterfaceRuleConfig interfaceRuleConfig = interfaceRuleConfigs.get(i);

                // Parsed for the same reason as receiver conditions, to compare against the
                // config's string.
                String interfaceRuleCondition = ProIcoParser.parseCondition(interfaceRule.getCondition());
                String interfaceRuleConfigCondition = interfaceRuleConfig.getConditionAsString();
                if (!Objects.equals(interfaceRuleCondition, interfaceRuleConfigCondition)) {

                    // Blank config condition removes the rule's condition and logs the old one as
                    // deleted.
                    if (StringUtils.isBlank(interfaceRuleConfigCondition)) {
                        interfaceRule.setCondition(null);
                        changeLog.add(TransportChangeLogEntry.createForDeletion(
                            String.format("Operation '%s', Receiver '%s', Mapping '%s'",
                                interfaceRuleConfig.getOperation(), interfaceRuleConfig.getReceiverName(), interfaceRuleConfig.getOperationMapping()),
                            interfaceRuleCondition,
                            String.format("condition '%s' is removed", interfaceRuleCondition)
                        ));

                    } else {
                        // Otherwise the config's condition object is set and a CHANGE entry
                        // records old and new text.
                        interfaceRule.setCondition(interfaceRuleConfig.getCondition());

                        changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                            String.format("Operation '%s', Receiver '%s', Mapping '%s'",
                                interfaceRuleConfig.getOperation(), interfaceRuleConfig.getReceiverName(), interfaceRuleConfig.getOperationMapping()),
                            ChangeOperation.CHANGE,
                            interfaceRuleCondition, interfaceRuleConfigCondition,
                            String.format("condition is changed from '%s' to '%s'", interfaceRuleCondition, interfaceRuleConfigCondition)
                        ));
                    }
                }
            }
        }
    }

    /**
     * Merges receivers and interfaces from the target copy into the prepared object, but only when
     * a target copy exists and the configuration enables merging; otherwise the object is left
     * alone and an empty list is returned.
     */
    private List<TransportChangeLogEntry> mergeReceiversAndInterfacesIfNeeds(
        CommonIntegratedConfiguration preparedIntegratedConfiguration,
        CommonIntegratedConfiguration existentTargetIntegratedConfiguration,
        CurrentTransportConfiguration currentTransportConfiguration
    ) {
        ProIcoTransportConfigurationData transportConfigurationData =
            currentTransportConfiguration.getTransportConfigurationData().as(ProIcoTransportConfigurationData.class);
        // A missing target copy skips merging even when merging is enabled, since there is nothing
        // to merge with.
        if (existentTargetIntegratedConfiguration != null && transportConfigurationData.isMergeICOs()) {
            log.debug("merging receivers and interfaces for ICO {}", preparedIntegratedConfiguration.getIntegratedConfigurationID());
            long startTime = System.currentTimeMillis();
            // The projection service edits the prepared object in place and returns the change
            // entries it made.
            List<TransportChangeLogEntry> changeLog = receiversAndInterfacesProjectionService.mergeReceiversAndInterfaces(
                preparedIntegratedConfiguration,
                existentTargetIntegratedConfiguration
            );
            log.debug("merging receivers and interfaces for ICO {} completed in {} ms",
                preparedIntegratedConfiguration.getIntegratedConfigurationID(),
                System.currentTimeMillis() - startTime
            );
            return changeLog;
        } else {
            log.debug("merging receivers and interfaces for ICO {} is skipped", preparedIntegratedConfiguration.getIntegratedConfigurationID());
            return new ArrayList<>();
        }
    }

    /**
     * Applies receiver projection rules to the prepared object: excluded entries first, then
     * ignored entries judged against the target copy. When applyMappingToProjectionRules is true,
     * the rules' receiver names are first mapped to target names.
     */
    private void applyProjectionToPreparedIntegratedConfiguration(
        CommonIntegratedConfiguration preparedIntegratedConfiguration,
        CommonIntegratedConfiguration existentTargetIntegratedConfiguration,
        CurrentTransportConfiguration currentTransportConfiguration,
        String sourceLandscapeItemId,
        String targetLandscapeItemId,
        boolean applyMappingToProjectionRules
    ) {
        log.debug("applying projection to prepared ICO {}", preparedIntegratedConfiguration.getIntegratedConfigurationID());
        long startTime = System.currentTimeMillis();
        ProIcoTransportConfigurationData transportConfigurationData =
            currentTransportConfiguration.getTransportConfigurationData().as(ProIcoTransportConfigurationData.class);

        // CollectionUtils treats null and empty alike, so with no projection rules only the timing
        // is logged.
        if (CollectionUtils.isNotEmpty(transportConfigurationData.getReceiverProjectionConfigs())) {
            List<ReceiverProjectionConfig> projectionConfig = transportConfigurationData.getReceiverProjectionConfigs();

            // Only the after-mapping call passes true; before mapping the rules already match
            // source receiver names.
            if (applyMappingToProjectionRules) {
                projectionConfig = applyMappingToProjectionConfigIfNeeds(transportConfigurationData, sourceLandscapeItemId, targetLandscapeItemId);
            }

            // Exclusion runs before ignore, so ignore handling sees the receiver lists after
            // exclusion.
            receiversAndInterfacesProjectionService.excludeReceiversAndInterfaces(preparedIntegratedConfiguration, projectionConfig);
            // The target copy can be null here when the target has no such object.
            receiversAndInterfacesProjectionService.ignoreReceiversAndInterfaces(
                preparedIntegratedConfiguration,
                existentTargetIntegratedConfiguration,
                projectionConfig
            );
        }
        log.debug("applying projection to prepared ICO {} completed in {} ms",
            preparedIntegratedConfiguration.getIntegratedConfigurationID(),
            System.currentTimeMillis() - startTime
        );
    }

    /**
     * Returns the projection rules in their original order, with each rule's receiver name
     * replaced by its mapped name when mapping changes it and that name is not already a rule; a
     * rule that maps to nothing new is returned as is. Example: rules for A and B both map to C,
     * and C has no rule of its own: A's rule becomes a rule for C and B's rule throws.
     */
    private List<ReceiverProjectionConfig> applyMappingToProjectionConfigIfNeeds(
        ProIcoTransportConfigurationData transportConfigurationData,
        String sourceLandscapeItemId,
        String targetLandscapeItemId
    ) {
        // Only mappings between this source and target landscape item are used.
        Map<TrackedObjectType, Map<String, String>> childObjectNameMappings = ChildObjectNameMapping.getMappingBetweenLandscapeItems(
            transportConfigurationData.getChildObjectNameMappings(),
            sourceLandscapeItemId,
            targetLandscapeItemId
        );

        // Receivers are renamed by their component and system parts; a type with no mapping gives
        // an empty map, leaving that part unchanged.
        Map<String, String> childComponentsMapping = childObjectNameMappings.getOrDefault(TrackedObjectType.COMPONENT, new HashMap<>());
        Map<String, String> childSystemsMapping = childObjectNameMappings.getOrDefault(TrackedObjectType.SYSTEM, new HashMap<>());

        // Names before mapping; a mapped name found here already has its own rule, so the original
        // rule is kept rather than creating a second rule for it.
        Set<String> receiversInProjectionConfigBeforeMapping = transportConfigurationData.getReceiverProjectionConfigs().stream()
            .map(ReceiverProjectionConfig::getName)
            .collect(Collectors.toSet());

        // Keyed by mapped name to catch two rules mapping to the same new name; insertion order is
        // kept.
        Map<String, ReceiverProjectionConfig> mappedReceiverProjectionConfigs = new LinkedHashMap<>();
        // Remembers which source receiver produced each mapped name, only for the conflict
        // message.
        Map<String, String> mappedToSourceReceiverNames = new LinkedHashMap<>();
        List<ReceiverProjectionConfig> projectionConfigItems = new ArrayList<>();
        // check every ICO projection rule
        transportConfigurationData.getReceiverProjectionConfigs().forEach(projectionConfigItem -> {
            // Parses the rule name into a communication component ID so mapping can work on its
            // parts.
            CommunicationComponentID receiverId = TrackedObject.getCommunicationComponentIDFromName(projectionConfigItem.getName());
            CommunicationComponentID mappedReceiverId =
                ProObjectStateProcessorUtils.applyMappingToChildComponentId(receiverId, childComponentsMapping, childSystemsMapping);

            // receiver ID was mapped and receiver name after mapping is not in the list
            if (!receiverId.equals(mappedReceiverId) && !receiversInProjectionConfigBeforeMapping.contains(mappedReceiverId.toString())) {
                // A new rule replaces the original in the result, so the configuration's own rule
                // objects stay unchanged.
                ReceiverProjectionConfig mappedReceiverConfig = new ReceiverProjectionConfig();
                // only name should be modified
                mappedReceiverConfig.setName(mappedReceiverId.toString());
                // share properties with initial rule
                mappedReceiverConfig.setIgnored(projectionConfigItem.isIgnored());
                mappedReceiverConfig.setExcluded(projectionConfigItem.isExcluded());
                // Copies the interface rule list so the new rule does not share the list object
                // with the original.
                mappedReceiverConfig.setInterfaceProjectionConfigs(new ArrayList<>(projectionConfigItem.getInterfaceProjectionConfigs()));
                // A second rule mapping to the same new name would be ambiguous, so processing
                // stops with an error naming both source receivers.
                if (mappedReceiverProjectionConfigs.containsKey(mappedReceiverConfig.getName())) {
                    throw new ApplicationException(String.format(
                        "Unsupported use case was detected. It's not possible to map receiver name from '%s' to '%s' in receiver projection rule, because there was another receiver projection rule for receiver '%s' that is mapped to same target receiver name '%s' (which is not in the source object receivers list). If possible, use an option 'Apply projection before child object name mapping' in ICO projection to avoid a conflict with receiver names after mapping. Be careful with using that option if there are receiver/interface projection rules that have 'ignored' enabled and related to mapped receiver. Execution of projection before mapping can lead to unexpected results in such cases (except some use cases when it's required).",
                        projectionConfigItem.getName(), mappedReceiverConfig.getName(), mappedToSourceReceiverNames.get(mappedReceiverConfig.getName()), mappedReceiverConfig.getName()
                    ));
                }
                mappedReceiverProjectionConfigs.put(mappedReceiverConfig.getName(), mappedReceiverConfig);
                mappedToSourceReceiverNames.put(mappedReceiverConfig.getName(), receiverId.toString());
                projectionConfigItems.add(mappedReceiverConfig);
            } else {
                // Unmapped rules, and rules whose mapped name already has a rule, pass through
                // unchanged.
                projectionConfigItems.add(projectionConfigItem);
            }
        });
        return projectionConfigItems;
    }

    /**
     * Applies child object name mapping and the directory object parameters for the target
     * landscape item; for landscapes without integrated transport management the object is left as
     * is and only timing is logged.
     */
    private void applyTransportConfiguration(
        CommonIntegratedConfiguration preparedIntegratedConfiguration,
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        CurrentTransportConfiguration currentTransportConfiguration
    ) {
        log.debug("applying transport configuration to prepared ICO {}, source ICO: {}", preparedIntegratedConfiguration.getIntegratedConfigurationID(), sourceTrackedObject.getName());
        long startTime = System.currentTimeMillis();
        if (landscape.isUseIntegratedTransportManagement()) {

            ProIcoTransportConfigurationData icoTransportConfigurationData =
                currentTransportConfiguration.getTransportConfigurationData().as(ProIcoTransportConfigurationData.class);

            // Mapping is narrowed to this source and target pair, grouped by child object type.
            Map<TrackedObjectType, Map<String, String>> childObjectNameMappings = ChildObjectNameMapping.getMappingBetweenLandscapeItems(
                icoTransportConfigurationData.getChildObjectNameMappings(),
                sourceLandscapeItem.getId(),
                targetLandscapeItem.getId()
            );
            // The mapping helper works on the concrete model, so the variant held by the wrapper
            // picks the call.
            if (preparedIntegratedConfiguration.is750()) {
                ProObjectStateProcessorUtils.applyMappingToChildObjects(preparedIntegratedConfiguration.getIntegratedConfiguration750(), childObjectNameMappings);
            } else {
                ProObjectStateProcessorUtils.applyMappingToChildObjects(preparedIntegratedConfiguration.getIntegratedConfiguration(), childObjectNameMappings);
            }
            // Applied after renaming; it currently replaces the description when parameters exist.
            applyTransportConfiguration(preparedIntegratedConfiguration, icoTransportConfigurationData, targetLandscapeItem.getId());

        }
        log.debug("applying transport configuration to prepared ICO {} completed in {} ms",
            preparedIntegratedConfiguration.getIntegratedConfigurationID(),
            System.currentTimeMillis() - startTime
        );
    }

    /**
     * Reads the object with the prepared ID from the target through the client for the prepared
     * variant, yielding empty when the target returns nothing; directory errors propagate to the
     * caller.
     */
    private Optional<CommonIntegratedConfiguration> loadLatestVersionFromTargetSystem(
        ConnectionProperties targetAgentConnectionProperties,
        CommonIntegratedConfiguration preparedIntegratedConfiguration
    ) throws DirectoryOperationException {
        log.debug("loading existent version of prepared ICO {} from target system", preparedIntegratedConfiguration.getIntegratedConfigurationID());
        long startTime = System.currentTimeMillis();
        Optional<CommonIntegratedConfiguration> existentTargetIntegratedConfiguration;
        // The variant decides the client, so the target copy comes back in the same model as the
        // prepared object.
        if (preparedIntegratedConfiguration.is750()) {
            // One ID is requested and only the first result is kept.
            existentTargetIntegratedConfiguration = integratedConfiguration750Client
                .read(targetAgentConnectionProperties, Collections.singletonList(preparedIntegratedConfiguration.getIntegratedConfigurationID()))
                .stream()
                .findFirst()
                .map(CommonIntegratedConfiguration::new);

        } else {
            existentTargetIntegratedConfiguration = integratedConfigurationClient
                .read(targetAgentConnectionProperties, Collections.singletonList(preparedIntegratedConfiguration.getIntegratedConfigurationID()))
                .stream()
                .findFirst()
                .map(CommonIntegratedConfiguration::new);
        }
        log.debug("loading of existent version of prepared ICO {} from target system completed in {} ms",
            preparedIntegratedConfiguration.getIntegratedConfigurationID(),
            System.currentTimeMillis() - startTime
        );
        return existentTargetIntegratedConfiguration;
    }

    /**
     * Collects the directory object name parameters configured for the target landscape item and
     * applies them; returns false and changes nothing when there are none.
     */
    private boolean applyTransportConfiguration(
        CommonIntegratedConfiguration integratedConfigurationModel,
        ProIcoTransportConfigurationData proIcoTransportConfigurationData,
        String targetLandscapeItemId
    ) {
        // Restricted to one metadata type, so only parameters of the directory object name kind
        // are collected.
        Map<String, TransportConfigurationParameterMetadataAndValue> icoParametersMap =
            ProAbstractTransportConfigurationData.collectDirectoryObjectPropertiesAsMap(
                proIcoTransportConfigurationData,
                targetLandscapeItemId,
                Collections.singletonList(TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)
            );
        if (MapUtils.isEmpty(icoParametersMap)) {
            return false;
        }
        applyTransportConfiguration(integratedConfigurationModel, icoParametersMap);
        return true;
    }

    /**
     * Replaces the object's description with the value of the description parameter, keeping the
     * language code of the current description.
     */
    private void applyTransportConfiguration(
        CommonIntegratedConfiguration integratedConfigurationModel,
        Map<String, TransportConfigurationParameterMetadataAndValue> icoParametersMap
    ) {
        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue = icoParametersMap.get(
            ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey()
        );

        // Takes the language of the first existing description entry; with no entries, "EN" is
        // used.
        String languageCode = integratedConfigurationModel.getDescription()
            .stream().findFirst().map(LONGDescription::getLanguageCode).orElse("EN");

        // Converts the parameter text into description entries in that language.
        List<LONGDescription> mappedDescription = IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(
            descriptionParameterMetadataAndValue.getValue(),
            languageCode
        );

        // Cleared and refilled through getDescription() rather than set anew, so the new entries
        // go into the list the model holds.
        integratedConfigurationModel.getDescription().clear();
        integratedConfigurationModel.getDescription().addAll(mappedDescription);

    }

}
