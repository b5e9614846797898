/*
 * Validates a transport by collecting errors and warnings both on a shared
 * TransportValidationResult and on each source transport item's own additional data.
 * validateTransport is the single public entry point. It rejects unsupported registry types,
 * clears earlier messages from source items and flags source objects that are not their latest
 * version. It then dispatches to the integration-directory, API-management or cloud-integration
 * branch and finally runs the tag and denying-rule validators. Each branch fetches every source
 * item's current transport configuration once, into a map keyed by transport item id, and hands
 * that map to its later checks. Every error added in this class also sets the result to invalid,
 * while Git pipeline findings are added only as item warnings.
 */
package com.garravan.irt.devops.transport.validation;

import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowConverter;
import com.garravan.irt.devops.namingvalidation.domain.validators.ObjectNamingConventionRulesValidator;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.DenyingRulesValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.TagValidator;
import com.garravan.irt.service.GitPipelineValidationServiceFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * All per-run state lives in the Transport and the TransportValidationResult passed between the
 * methods; the fields hold only injected collaborators and static lookup tables.
 */
@Service
public class TransportValidator {

    private static final Logger log = LoggerFactory.getLogger(TransportValidator.class);

    /**
     * Types for which a current transport configuration is fetched; items of any other type get an
     * empty Optional in the configuration map and are skipped by the configuration-based checks.
     */
    private static final List<TrackedObjectType> allowedTrackedObjectTypesForTransportConfiguration = TrackedObjectType.getAllowedForTransportConfiguration();

    /**
     * For each source object type, the types of related objects that must already exist on the
     * target system; types absent from this map have no required dependencies. For example an ICO
     * needs its related components, systems and channels, while its related parties are not
     * checked.
     */
    private static final Map<TrackedObjectType, Set<TrackedObjectType>> REQUIRED_DEPENDENCIES_PER_TYPE = new HashMap<>();

    static {
        REQUIRED_DEPENDENCIES_PER_TYPE.put(TrackedObjectType.COMPONENT, SetUtils.hashSet(TrackedObjectType.PARTY));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(TrackedObjectType.SYSTEM, SetUtils.hashSet(TrackedObjectType.PARTY));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(TrackedObjectType.CHANNEL, SetUtils.hashSet(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(TrackedObjectType.ICO, SetUtils.hashSet(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM, TrackedObjectType.CHANNEL));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(TrackedObjectType.SENDER_AGREEMENT, SetUtils.hashSet(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM, TrackedObjectType.CHANNEL));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(TrackedObjectType.RECEIVER_AGREEMENT, SetUtils.hashSet(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM, TrackedObjectType.CHANNEL));
        // SCENARIO requires every other type listed above, and isObjectExcludedByProjection never
        // excludes anything for a scenario, so all of these dependencies are checked unless they
        // travel in the same transport.
        REQUIRED_DEPENDENCIES_PER_TYPE.put(
            TrackedObjectType.SCENARIO,
            SetUtils.hashSet(
                TrackedObjectType.PARTY,
                TrackedObjectType.COMPONENT,
                TrackedObjectType.SYSTEM,
                TrackedObjectType.CHANNEL,
                TrackedObjectType.ICO,
                TrackedObjectType.SENDER_AGREEMENT,
                TrackedObjectType.RECEIVER_AGREEMENT
            )
        );
    }

    /**
     * Collaborators used by the individual checks: configuration fetching, name-mapping and agent
     * lookups, tracked-object search, live CPI artifact listing, Git pipeline status, naming rules
     * and tags.
     */
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final DenyingRulesValidator denyingRulesValidator;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final AgentDao agentDao;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    private final GitPipelineValidationServiceFacade gitPipelineValidationServiceFacade;
    private final NamingConventionRulesDao namingConventionRulesDao;
    private final TagDao tagDao;
    private final TagValidator tagValidator;

    /**
     * Constructor injection; the qualifier picks the TrackedObjectsServiceFacade bean named
     * trackedObjectsService, which Spring needs when more than one bean of that facade type is
     * registered.
     */
    public TransportValidator(
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        DenyingRulesValidator denyingRulesValidator,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        CpiClientsDecoratorFacade cpiClientsDecoratorFacade,
        GitPipelineValidationServiceFacade gitPipelineValidationServiceFacade,
        NamingConventionRulesDao namingConventionRulesDao, TagDao tagDao, TagValidator tagValidator
    ) {
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.denyingRulesValidator = denyingRulesValidator;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.agentDao = agentDao;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.cpiClientsDecoratorFacade = cpiClientsDecoratorFacade;
        this.gitPipelineValidationServiceFacade = gitPipelineValidationServiceFacade;
        this.namingConventionRulesDao = namingConventionRulesDao;
        this.tagDao = tagDao;
        this.tagValidator = tagValidator;
    }

    /**
     * Runs every check for the transport's registry type and returns the accumulated result. It
     * also mutates the transport, because per-item errors and warnings are written into each
     * source item's deserialized additional data; nothing in this class persists those items.
     */
    public TransportValidationResult validateTransport(Transport transport) {
        log.debug("#validateTransport(Transport transport): {}", transport);
        // Always false here; it is passed through unchanged, so every DAO and facade call below
        // receives batchMode=false.
        boolean batchMode = false;
        // Fails fast with ApplicationException for registry types outside the supported set,
        // before any item is touched, so an unsupported transport keeps its old item messages.
        if (!RegistryType.getRegistryTypesThatSupportTransportValidation().contains(transport.getDeserializedAdditionalData().getRegistryType())) {
            throw new ApplicationException(String.format("Transport validation is available only for INTEGRATION_DIRECTORY and API_MANAGEMENT Transports but " +
                "Transport %s has %s registry type", transport.getTechnicalTransportId(), transport.getDeserializedAdditionalData().getRegistryType()));
        }

        // Clears previous warnings and errors on source items only, so a re-validation starts from
        // empty lists; without this, messages from an earlier run would be repeated. Target items
        // are left as they are.
        transport.getTransportItems().stream().filter(TransportItem::isSourceTransportItem).forEach(
            transportItem -> {
                transportItem.getDeserializedAdditionalData().getValidationWarnings().clear();
                transportItem.getDeserializedAdditionalData().getValidationErrors().clear();
            }
        );
        // Starts valid; each check below only ever switches it to invalid and appends messages, so
        // the order of checks changes the order of messages but not the final validity.
        TransportValidationResult transportValidationResult = TransportValidationResult.valid();
        // Runs for every registry type, before the type-specific branch.
        validateLatestVersions(transport, transportValidationResult);
        // A registry type without a case here gets only the latest-version, tag and denying-rule
        // checks.
        switch (transport.getDeserializedAdditionalData().getRegistryType()) {
            case INTEGRATION_DIRECTORY:
                validateProTransport(transport, transportValidationResult, batchMode);
                break;
            case API_MANAGEMENT:
                validateApiManagementTransport(transport, transportValidationResult, batchMode);
                break;
            case CLOUD_INTEGRATION:
                validateCpiTransport(transport, transportValidationResult, batchMode);
                break;
        }

        // Runs after the branch checks for every registry type and is given the transport but not
        // the result object.
        tagValidator.createWarningsIfObjectsAreLinkedWithLandscapeValidationTags(transport, batchMode);

        // Runs last and is given both the result and the transport.
        denyingRulesValidator.requireThatTransportDoesntHaveDeniedOrExcludedObjects(transportValidationResult, transport, batchMode);

        return transportValidationResult;
    }

    /**
     * Marks each source item whose tracked object already has a successor version (non-null
     * nextVersionId) with a per-item error.
     */
    private void validateLatestVersions(Transport transport, TransportValidationResult transportValidationResult) {
        boolean hasNotLatestVersions = false;
        for (TransportItem transportItem : transport.getSourceTransportItems()) {
            if (transportItem.getTrackedObject().getNextVersionId() != null) {
                transportItem.getDeserializedAdditionalData().getValidationErrors().add("Not latest version");
                hasNotLatestVersions = true;
            }
        }
        // The transport-level error is added once however many items are outdated: three outdated
        // items give three item errors but one result error.
        if (hasNotLatestVersions) {
            transportValidationResult.setValid(false);
            transportValidationResult.getValidationErrors().add("Transport has not latest source objects");
        }
    }

    /**
     * Integration directory branch: the configuration map is built once and shared by the
     * configuration, dependency and naming checks, which all look items up by transport item id.
     * The uniqueness check doesn't use it and queries name mappings directly.
     */
    private void validateProTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap =
            fetchTransportConfigurationsForSourceTransportItems(transport);
        validateTransportConfigurations(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap);
        validateRequiredDependenciesExistenceOnTargetSystem(transportValidationResult, transport,
            sourceTransportItemIdToTransportConfigurationMap, batchMode);
        validateUniquenessOfTargetObjects(transportValidationResult, transport, batchMode);
        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap, batchMode);
    }

    /**
     * API management runs only the configuration-error and naming checks; the dependency and
     * uniqueness checks belong to the directory branch.
     */
    private void validateApiManagementTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap =
            fetchTransportConfigurationsForSourceTransportItems(transport);
        validateTransportConfigurations(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap);
        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap, batchMode);
    }

    /**
     * CPI branch: the external-resource check runs before the configuration map is built and
     * doesn't need it; the map is only fed to the naming check. The Git pipeline check adds
     * warnings only and never invalidates the result.
     */
    private void validateCpiTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        validateThatTargetAgentContainsAllExternalResources(transportValidationResult, transport, batchMode);
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap =
            fetchTransportConfigurationsForSourceTransportItems(transport);
        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap, batchMode);
        validateThatGitPipelineValidationsAreSuccessful(transport, batchMode);
    }

    /**
     * Builds an entry for every transport item, source or not, so get() on this map returns a
     * non-null Optional for any item id of the transport. Only source items of an allowed type get
     * a present Optional.
     */
    private Map<String, Optional<CurrentTransportConfiguration>> fetchTransportConfigurationsForSourceTransportItems(Transport transport) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap = new HashMap<>();

        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() && allowedTrackedObjectTypesForTransportConfiguration.contains(transportItem.getTrackedObjectType())) {
                // Requests related-object info, which
                // validateRequiredDependenciesExistenceOnTargetSystem later reads through
                // getRelatedObjectInfoList; one service call is made per qualifying item.
                CurrentTransportConfiguration currentTransportConfiguration =
                    transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(transport.getOrganizationId())
                            .landscape(transport.getLandscape())
                            .trackedObjectId(transportItem.getTrackedObjectId())
                            .trackedObjectType(transportItem.getTrackedObjectType())
                            .initRelatedObjectInfo(true)
                            .build()
                    );
                // Keyed by transport item id, not by tracked object id, which is how every
                // consumer looks entries up.
                sourceTransportItemIdToTransportConfigurationMap.put(transportItem.getId(), Optional.of(currentTransportConfiguration));
            } else {
                // Non-source and non-allowed items still get an entry, so callers can call
                // isPresent/ifPresent without a null check.
                sourceTransportItemIdToTransportConfigurationMap.put(transportItem.getId(), Optional.empty());
            }
        }

        return sourceTransportItemIdToTransportConfigurationMap;
    }

    /**
     * Eligible only when both conditions hold: naming validation is enabled on the landscape and
     * the landscape is binary. Both conditions are always evaluated, so a landscape failing both
     * logs two debug lines.
     */
    private boolean checkIfTransportIsEligibleForNamingConventionRulesValidation(Transport transport) {
        boolean eligibleTransportForNamingConventionRulesResult = true;
        log.debug("start checkIfTransportIsEligibleForNamingConventionRulesValidation -- transportId {} ", transport.getId());

        if (!transport.getLandscape().isEnableNamingValidation()) {
            log.debug("landscape not eligible for naming convention rules validation -- transportId {} ", transport.getId());
            eligibleTransportForNamingConventionRulesResult = false;
        }
        if (!transport.getLandscape().isBinary()) {
            log.debug("landscape is not binary and eligible for naming convention rules validation -- transportId {} ", transport.getId());
            eligibleTransportForNamingConventionRulesResult = false;
        }
        return eligibleTransportForNamingConventionRulesResult;
    }

    private void validateNamingConventionRulesInTargetObjectName(
        TransportValidationResult transportValidationResult, Transport transport,
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap, boolean batchMode
    ) {
        // Skips when the transport isn't eligible or no configuration map was passed.
        if (!checkIfTransportIsEligibleForNamingConventionRulesValidation(transport) || !Optional.ofNullable(sourceTransportItemIdToTransportConfigurationMap).isPresent()) {
            return;
        }

        // Only source items are checked; items whose type has no configuration are dropped later,
        // inside the loop.
        List<TransportItem> transportItems = transport.getTransportItems().stream().filter(TransportItem::isSourceTransportItem).collect(Collectors.toList());

        if (transportItems.isEmpty()) {
            log.debug("source transport items list is empty -- transportId {} ", transport.getId());
            return;
        }

        // Rules are attached to the source landscape's agent, not to the target; a null result
        // means no rules and the check ends without errors.
        NamingConventionRules namingConventionRules = namingConventionRulesDao.getByAgentId(transport.getLandscape().getSourceAgentId(), batchMode);
        if (!Optional.ofNullable(namingConventionRules).isPresent()) {
            log.debug("there are no naming convention rules connected to source landscape agent -- transportId {} ", transport.getId());
            return;
        }

        // The rules arrive as one CSV string; an empty parsed list ends the check with only a
        // debug log and no errors.
        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = NamingConventionRuleCsvRowConverter.convertCsvStringToObject(namingConventionRules.getRulesCsv());

        if (namingConventionRulesCsvRows.isEmpty()) {
            log.debug("error parsing the naming convention csv file -- transportId {} ", transport.getId());
            return;
        }

        // Inside this lambda, return acts as continue: the current item is skipped and the next
        // one is processed.
        transportItems.forEach(transportItem -> {
            Optional<CurrentTransportConfiguration> currentTransportConfiguration = sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId());

            // Items without a fetched configuration (types not allowed for transport
            // configuration) are skipped, since the name to validate comes from that
            // configuration.
            if (!currentTransportConfiguration.isPresent()) {
                log.debug("there is no current transport configuration -- transportId {} ", transport.getId());
                return;
            }

            // Tags are looked up by the tracked object's group id within the organization; a null
            // or empty list means no rule set applies and the item passes.
            List<Tag> tags = tagDao.selectTagsByTrackedObjectGroupIdAndOrganizationId(transportItem.getTrackedObject().getGroupId(), transport.getOrganizationId(), batchMode);


            if (Optional.ofNullable(tags).isPresent() && !tags.isEmpty()) {
                // Uses the metadata for the first target landscape item only; its object name is
                // both the name validated against the rules and the name printed in any error for
                // this item.
                TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = currentTransportConfiguration.get()
                    .getLandscapeItemToTransportConfigurationObjectMetadataMap()
                    .get(transport.getLandscape().getFirstTargetLandscapeItemId());

                // Exactly one tag is needed to choose a rule set; with two or more the item gets
                // an error and is not checked further.
                if (tags.size() != 1) {
                    addValidationErrorToTransportItemAndValidationResult(transportItem, transportValidationResult, transport,
                        "Object with type %s which is mapped with source object with name %s has more than one tag assigned pointing to " +
                            "naming convention rules. Landscape: %s. Transport: %s", transportConfigurationObjectMetadata);
                    log.error("object with groupId {} has more than one naming convention rules tag  ,transportId {} "
                        , transportItem.getTrackedObject().getGroupId(), transport.getId());
                    return;
                }
                // A CSV row applies when its name equals the single tag's name and its object type
                // matches the tracked object's type. The CSV object type must spell a
                // TrackedObjectType constant exactly, since valueOf throws
                // IllegalArgumentException for any other string. Example: tag FIN on a CHANNEL
                // selects only rows named FIN with type CHANNEL.
                Predicate<NamingConventionRuleCsvRow> namingConventionRuleCsvFilter = namingConventionRuleCsvRow ->
                    namingConventionRuleCsvRow.getName().equals(tags.get(0).getName()) &&
                        TrackedObjectType.valueOf(namingConventionRuleCsvRow.getObjectType()).equals(transportItem.getTrackedObject().getObjectType());

                List<NamingConventionRuleCsvRow> filteredNamingConventionRuleCsvRows = namingConventionRulesCsvRows.stream().filter(namingConventionRuleCsvFilter)
                    .collect(Collectors.toList());

                // No matching rows means the tag carries no rules for this object type, so the
                // item passes.
                if (filteredNamingConventionRuleCsvRows.isEmpty()) {
                    log.debug("there was no namingConventionRulesCsvRows for this tag name {} ,transportId {} "
                        , tags.get(0).getName(), transport.getId());
                    return;
                }
                // All matching rows are handed to the validator together, and a false result
                // produces a single error for the item.
                boolean targetObjectValidationResult = ObjectNamingConventionRulesValidator.validateTrackedObjectName(
                    filteredNamingConventionRuleCsvRows,
                    transportConfigurationObjectMetadata.getObjectName()
                );

                if (!targetObjectValidationResult) {
                    addValidationErrorToTransportItemAndValidationResult(transportItem, transportValidationResult, transport,
                        "Object with type %s which is mapped with source object with name %s, is not compliant with naming convention rules. Landscape: %s. Transport: %s",
                        transportConfigurationObjectMetadata);

                }

            } else {
                log.debug("there is no tag associated with groupId {} ,transportId {} "
                    , transportItem.getTrackedObject().getGroupId(), transport.getId());
            }
        });
        log.debug("finish validateNamingConventionRulesInTargetObjectName -- transportId {} ", transport.getId());
    }

    /**
     * Formats the template with four values in this order: tracked object type, metadata object
     * name, landscape name, technical transport id, so every template passed in must use four %s
     * placeholders in that order. The message goes to the log, the result and the item, and the
     * result becomes invalid.
     */
    private void addValidationErrorToTransportItemAndValidationResult(
        TransportItem transportItem, TransportValidationResult transportValidationResult, Transport transport, String errorMessage,
        TransportConfigurationObjectMetadata transportConfigurationObjectMetadata
    ) {
        String errorMsg = String.format(
            errorMessage,
            transportItem.getTrackedObject().getObjectType(), transportConfigurationObjectMetadata.getObjectName(),
            transport.getLandscape().getName(), transport.getTechnicalTransportId()
        );

        log.warn(errorMsg);
        transportValidationResult.setValid(false);
        transportValidationResult.getValidationErrors().add(errorMsg);
        transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
    }

    /**
     * Copies errors already computed by the configuration service into the result and into the
     * item; any such error makes the transport invalid. Items with an empty Optional contribute
     * nothing.
     */
    private void validateTransportConfigurations(
        TransportValidationResult validationResult, Transport transport,
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap
    ) {
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()) {
                continue;
            }

            // The map holds an entry for every item id of this transport, so get() here doesn't
            // return null.
            sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId()).ifPresent(currentTransportConfiguration -> {
                if (CollectionUtils.isNotEmpty(currentTransportConfiguration.getValidationErrors())) {
                    validationResult.setValid(false);
                    validationResult.getValidationErrors().addAll(currentTransportConfiguration.getValidationErrors());
                    transportItem.getDeserializedAdditionalData().getValidationErrors()
                        .addAll(currentTransportConfiguration.getValidationErrors());
                }
            });
        }
    }

    /**
     * For binary landscapes only, checks that each required dependency of a source object already
     * exists on the target landscape item. Dependencies are narrowed in three steps: keep only the
     * types required for the item's type, drop objects travelling in this same transport, and drop
     * objects excluded by an ICO receiver projection.
     */
    private void validateRequiredDependenciesExistenceOnTargetSystem(
        TransportValidationResult validationResult, Transport transport,
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap, boolean batchMode
    ) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        String sourceLandscapeItemId = transport.getLandscape().getSourceLandscapeItemId();
        // Only the first target landscape item is checked for dependencies.
        String targetLandscapeItemId = transport.getLandscape().getTargetLandscapeItems().get(0).getId();

        // Describes each object of the transport as a RelatedObjectInfo built from its source-side
        // metadata; the contains() filter below matches on RelatedObjectInfo equality, so these
        // must compare equal to the entries of getRelatedObjectInfoList.
        Set<RelatedObjectInfo> sourceObjectsThatShouldNotBeValidated = sourceTransportItemIdToTransportConfigurationMap.values()
            .stream()
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(currentTransportConfiguration -> getRelatedObjectInfo(sourceLandscapeItemId, currentTransportConfiguration))
            .collect(Collectors.toSet());

        transport.getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .forEach(transportItem -> {
                // Types missing from REQUIRED_DEPENDENCIES_PER_TYPE get an empty set, so all their
                // related objects are filtered out and nothing is checked for them.
                Set<TrackedObjectType> typesOfRequiredDependencies =
                    REQUIRED_DEPENDENCIES_PER_TYPE.getOrDefault(transportItem.getTrackedObjectType(), new HashSet<>());

                sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId())
                    .ifPresent(currentTransportConfiguration -> {
                        // Sorting by the enum's declaration order makes the dependency errors of
                        // one item appear grouped by type in a stable order.
                        List<RelatedObjectInfo> relatedSourceObjectsThatMustBeValidatedOnTargetSystem = currentTransportConfiguration
                            .getRelatedObjectInfoList()
                            .stream()
                            .filter(relatedObjectInfo -> typesOfRequiredDependencies.contains(relatedObjectInfo.getObjectType()))

                            //we don't need to check dependencies that are transported within the same transport
                            .filter(relatedObjectInfo -> !sourceObjectsThatShouldNotBeValidated.contains(relatedObjectInfo))

                            //if the dependency is excluded from transport via projection, then we don't need to check it
                            .filter(relatedObjectInfo -> !isObjectExcludedByProjection(
                                transport, sourceTransportItemIdToTransportConfigurationMap, transportItem.getTrackedObject(), currentTransportConfiguration,
                                relatedObjectInfo))

                            .sorted(Comparator.comparing(RelatedObjectInfo::getObjectType))
                            .collect(Collectors.toList());

                        // Each remaining dependency gets its own mapping lookup, so an item with
                        // three missing dependencies receives three errors.
                        relatedSourceObjectsThatMustBeValidatedOnTargetSystem.forEach(sourceObjectInfo ->
                            validateSourceObject(validationResult, transport, batchMode, sourceLandscapeItemId, targetLandscapeItemId,
                                transportItem, sourceObjectInfo));
                    });
            });
    }

    /**
     * Looks up where the source dependency is mapped on the target landscape item and reports two
     * failures: no mapping at all, or a mapping whose target object has no group id or is flagged
     * deleted. A mapping with a group id that isn't deleted passes silently.
     */
    private void validateSourceObject(
        TransportValidationResult validationResult, Transport transport, boolean batchMode, String sourceLandscapeItemId,
        String targetLandscapeItemId, TransportItem transportItem, RelatedObjectInfo sourceObjectInfo
    ) {
        Map<RelatedObjectInfo, List<String>> sourceObjectToValidationErrorsCache = new HashMap<>();

        if (sourceObjectToValidationErrorsCache.containsKey(sourceObjectInfo)) {
            transportItem.getDeserializedAdditionalData().getValidationErrors().addAll(sourceObjectToValidationErrorsCache.get(sourceObjectInfo));
            return;
        }

        sourceObjectToValidationErrorsCache.put(sourceObjectInfo, new ArrayList<>());

        // The lookup key is organization, target landscape item, dependency type and dependency
        // name, scoped to the same landscape through the source landscape item.
        TrackedObjectNameMapping targetObjectNameMappingEntry =
            trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                transport.getOrganizationId(), targetLandscapeItemId, sourceObjectInfo.getObjectType(),
                sourceObjectInfo.getObjectName(), sourceLandscapeItemId, batchMode
            );

        // The no-mapping message embeds the whole RelatedObjectInfo through its toString and is
        // logged, unlike the missing-dependency message below.
        if (targetObjectNameMappingEntry == null) {
            String errorMsg = String.format(
                "Couldn't find object name mapping for source object %s. Landscape: %s",
                sourceObjectInfo, transport.getLandscape().getName()
            );

            log.warn(errorMsg);
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(errorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
            sourceObjectToValidationErrorsCache.get(sourceObjectInfo).add(errorMsg);
        } else if (targetObjectNameMappingEntry.getTrackedObjectGroupId() == null || targetObjectNameMappingEntry.isRelatedObjectDeleted()) {
            String validationErrorMsg = String.format(
                "Dependency is missing: %s %s mapped from source object %s doesn't exist on target system",
                targetObjectNameMappingEntry.getObjectType().getTitle(),
                targetObjectNameMappingEntry.getObjectName(),
                sourceObjectInfo.getObjectName()
            );
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(validationErrorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(validationErrorMsg);
            sourceObjectToValidationErrorsCache.get(sourceObjectInfo).add(validationErrorMsg);
        }
    }

    /*
        Checks that no two source objects of the same type are mapped to one target object name
        in the Name Mapping Registry
    */
    private void validateUniquenessOfTargetObjects(
        TransportValidationResult validationResult, Transport transport, boolean batchMode
    ) {
        // Only binary landscapes are checked for name collisions.
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        String sourceLandscapeItemId = transport.getLandscape().getSourceLandscapeItemId();

        // For each object type we have a map which contains target landscape item id as a key and set for object names as a value
        Map<TrackedObjectType, Map<String, Set<String>>> objectTypeToMapOfTargetLandscapeItemIdToObjectNamesMap = new HashMap<>();

        // Names are tracked per object type and per target landscape item, so one target name used
        // by a CHANNEL and a COMPONENT, or on two different target items, is not a conflict.
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()) {
                continue;
            }

            TrackedObjectType objectType = transportItem.getTrackedObjectType();

            Map<String, Set<String>> targetLandscapeItemIdToObjectNamesMap =
                objectTypeToMapOfTargetLandscapeItemIdToObjectNamesMap.computeIfAbsent(objectType, k -> new HashMap<>());

            // Every target landscape item is queried here, unlike the dependency check, which uses
            // only the first one; a return inside this lambda skips only the current landscape
            // item.
            transport.getLandscape().getTargetLandscapeItems().forEach(landscapeItem -> {
                TrackedObjectNameMapping nameMapping =
                    trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                        transport.getOrganizationId(),
                        landscapeItem.getId(),
                        objectType,
                        transportItem.getTrackedObject().getName(),
                        sourceLandscapeItemId,
                        batchMode
                    );

                // Source objects with no mapping on this target item can't collide and are
                // skipped.
                if (nameMapping == null) {
                    return;
                }

                Set<String> objectNames =
                    targetLandscapeItemIdToObjectNamesMap.computeIfAbsent(landscapeItem.getId(), k -> new HashSet<>());

                // The first item to claim a target name keeps it; each later item of the same type
                // mapped to that name gets the error. Example: channels A and B both mapped to X
                // on item T1, so A records X and B is flagged.
                if (objectNames.contains(nameMapping.getObjectName())) {
                    String errorMsg = String.format(
                        "Source object with type %s, that will be mapped to object with name %s, already exist. Landscape: %s. Transport: %s",
                        objectType, nameMapping.getObjectName(), transport.getLandscape().getName(), transport.getTechnicalTransportId()
                    );
                    log.warn(errorMsg);
                    validationResult.setValid(false);
                    validationResult.getValidationErrors().add(errorMsg);
                    transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
                } else {
                    objectNames.add(nameMapping.getObjectName());
                }
            });
        }
    }

    /**
     * Check if dependent PI object is excluded by projection
     *
     * @param transport                           transport which contains {@code sourceObject}
     * @param sourceTransportItemIdToTransportConfigurationMap all current configuration for certain transport
     * @param sourceObject                        PI object from transport which is checked by {@code relatedObjectInfoToCheck}
     * @param sourceObjectTransportConfiguration  configuration of {@code sourceObject}
     * @param relatedObjectInfoToCheck            dependency of {@code sourceObject}
     * @return true if object is excluded by projection, otherwise false
     */
    private boolean isObjectExcludedByProjection(
        Transport transport, Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap,
        TrackedObject sourceObject, CurrentTransportConfiguration sourceObjectTransportConfiguration,
        RelatedObjectInfo relatedObjectInfoToCheck
    ) {
        // Scenario dependencies are never treated as excluded.
        if (TrackedObjectType.SCENARIO.equals(sourceObject.getObjectType())) {
            return false;
        }

        // For an ICO the configuration data is cast to ProIcoTransportConfigurationData, so ICO
        // configurations must carry that type or a ClassCastException is thrown.
        if (TrackedObjectType.ICO.equals(sourceObject.getObjectType())) {
            // dependency is excluded if its receiver party, receiver component or receiver channel
            // is excluded by the ico receiver projection
            return isDependentObjectExcludedByIcoProjection(sourceObject, ((ProIcoTransportConfigurationData)
                sourceObjectTransportConfiguration.getTransportConfigurationData()).getReceiverProjectionConfigs(),
                relatedObjectInfoToCheck
            );
        }
        // Every other source type has no projection, so its dependencies are always checked.
        return false;
    }

    /**
     * Describes a transport object by its metadata on the source landscape item, with the type
     * converted from the configuration data type; used to build the set of objects that travel in
     * the transport.
     */
    private RelatedObjectInfo getRelatedObjectInfo(String sourceLandscapeItemId, CurrentTransportConfiguration currentTransportConfiguration) {
        TransportConfigurationObjectMetadata objectMetadata =
            currentTransportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap().get(sourceLandscapeItemId);

        return RelatedObjectInfo.builder()
            .objectName(objectMetadata.getObjectName())
            .objectType(TransportConfigurationDataType.toTrackedObjectType(currentTransportConfiguration.getTransportConfigurationData().getType()))
            .objectGroupId(objectMetadata.getTrackedObjectGroupId())
            .build();
    }

    /**
     * For binary landscapes, every source iFlow must find the external resources it references
     * either in the same transport or already on the target agent.
     */
    private void validateThatTargetAgentContainsAllExternalResources(
        TransportValidationResult validationResult, Transport transport, boolean batchMode
    ) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        // Collected as TrackedObject instances, so the later containment check against the iFlow's
        // child objects depends on TrackedObject equality.
        Set<TrackedObject> externalResourcesFromTransport = transport.getTransportItems().stream()
            .filter(transportItem -> transportItem.isSourceTransportItem() &&
                TrackedObjectType.getCpiExternalResourcesTypes().contains(transportItem.getTrackedObject().getObjectType()))
            .map(TransportItem::getTrackedObject)
            .collect(Collectors.toSet());

        // The target agent comes from the first target landscape item; a missing agent aborts the
        // whole validation with ApplicationException rather than adding a validation error.
        Agent targetAgent =
            agentDao.getByIdAndOrganizationId(transport.getLandscape().getFirstTargetLandscapeItem().getAgentId(), transport.getOrganizationId(),
                batchMode
            );
        if (targetAgent == null) {
            throw new ApplicationException(
                String.format(
                    "Cannot find agent with id %s",
                    transport.getLandscape().getFirstTargetLandscapeItem().getAgentId()
                )
            );
        }

        // Only source CPI_IFLOW items are checked; the external resources in the transport are not
        // checked themselves.
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() && TrackedObjectType.CPI_IFLOW.equals(transportItem.getTrackedObject().getObjectType())) {
                validateThatTargetAgentContainsAllExternalResourcesOfIFlow(
                    validationResult, transportItem, externalResourcesFromTransport, transport.getLandscape(), targetAgent, batchMode
                );
            }
        }
    }

    /**
     * Reads the source agent; iFlow pipeline results are fetched only when its Git integration
     * flag is set. Findings become warnings on the item and never change the result's validity.
     */
    private void validateThatGitPipelineValidationsAreSuccessful(Transport transport, boolean batchMode) {
        Agent sourceAgent = agentDao.getByIdAndOrganizationId(transport.getLandscape().getSourceAgentId(), transport.getOrganizationId(), batchMode);
        if (!sourceAgent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            return;
        }

        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() && TrackedObjectType.CPI_IFLOW.equals(transportItem.getTrackedObject().getObjectType())) {
                TrackedObject iFlow = transportItem.getTrackedObject();

                // One facade call per source iFlow, made against the source agent.
                GitPipelineValidationResult gitPipelineValidationResult =
                    gitPipelineValidationServiceFacade.getPipelineValidationResult(sourceAgent, iFlow);

                GitPipelineValidationResult.Status gitPipelineValidationStatus = gitPipelineValidationResult.getStatus();
                // VALIDATION_DISABLED and SUCCESS produce no warning; every other status does.
                if (!GitPipelineValidationResult.Status.VALIDATION_DISABLED.equals(gitPipelineValidationStatus)
                    && !GitPipelineValidationResult.Status.SUCCESS.equals(gitPipelineValidationStatus)) {

                    String warningMessage;
                    // A missing pipeline-validation.txt gets its own message naming the agent's
                    // system id; other statuses report the status and the pipeline content.
                    if (GitPipelineValidationResult.Status.FILE_NOT_FOUND.equals(gitPipelineValidationStatus)) {
                        warningMessage = String.format(
                            "Agent %s has a property 'Integrate with Git Pipelines' enabled but a file pipeline-validation.txt is not found for " +
                                "the IFlow",
                            sourceAgent.getSystemId()
                        );
                    } else {
                        warningMessage = String.format(
                            "Git validation status: %s. Content: %s.",
                            gitPipelineValidationStatus, gitPipelineValidationResult.getPipelineValidationContent()
                        );
                    }

                    transportItem.getDeserializedAdditionalData().getValidationWarnings().add(warningMessage);
                }
            }
        }
    }

    /**
     * Finds the iFlow's child resources that are neither in the transport nor present on the
     * target agent, and reports all of them in one error.
     */
    private void validateThatTargetAgentContainsAllExternalResourcesOfIFlow(
        TransportValidationResult validationResult, TransportItem transportItem, Set<TrackedObject> externalResourcesFromTransport,
        Landscape landscape, Agent targetAgent, boolean batchMode
    ) {
        TrackedObject iFlow = transportItem.getTrackedObject();
        // Only first-level children of the iFlow on its own agent are read, and only
        // external-resource types not already in the transport remain, since those arrive with the
        // transport.
        List<TrackedObject> externalResourcesFromSourceAgent = trackedObjectsServiceFacade.getChildObjects1stLevel(
                iFlow.getAgentId(), iFlow.getId(), iFlow.getOrganizationId(), batchMode
            )
            .stream()
            .filter(
                trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()) &&
                    !externalResourcesFromTransport.contains(trackedObject)
            )
            .collect(Collectors.toList());

        // Nothing left to find means the iFlow is valid and no target lookup is made.
        if (externalResourcesFromSourceAgent.isEmpty()) {
            return;
        }

        // Source names are converted to the technical names they will carry on the first target
        // landscape item and grouped by type, so the target search matches on those names.
        Map<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesMap = externalResourcesFromSourceAgent.stream()
            .collect(
                Collectors.groupingBy(
                    TrackedObject::getObjectType,
                    Collectors.mapping(
                        trackedObject -> CpiTransportConfigurationUtils.createNewTechnicalName(
                            trackedObject.getName(), landscape.getFirstTargetLandscapeItem(), trackedObject.getObjectType(), landscape
                        ), Collectors.toSet()
                    )
                )
            );

        // removeExistingResourcesNamesFromSet removes found names from the very sets held by the
        // map, so after the loop the map lists only names missing on the target, and the item is
        // valid only if every set ends empty. Example: scripts {S1,S2} with only S1 found on the
        // target leaves S2, and the error lists S2.
        boolean isItemValid = true;
        for (Map.Entry<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesEntry : objectTypeToNewResourcesNamesMap.entrySet()) {
            TrackedObjectType resourcesType = objectTypeToNewResourcesNamesEntry.getKey();
            Set<String> resourcesNames = objectTypeToNewResourcesNamesEntry.getValue();
            removeExistingResourcesNamesFromSet(resourcesNames, resourcesType, landscape, targetAgent, batchMode);
            isItemValid &= resourcesNames.isEmpty();
        }

        if (!isItemValid) {
            // The message always has three lines, one per listed type; a type with no missing
            // names prints an empty list.
            String errorMsg = String.format(
                (
                    "Target agent doesn't contain the following external resources.%n" +
                        "Script collections: %s%n" +
                        " Message mappings: %s%n" +
                        " Function libraries: %s%n" +
                        "That's why the iFlow won't work after transport"
                ),
                StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>()), ", "),
                StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>()), ", "),
                StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>()), ", ")
            );
            log.warn(errorMsg);
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(errorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
        }
    }

    /**
     * Works in two stages: search the tracked copies of these names on the target agent (latest
     * versions, not deleted) to learn which packages hold them, then list each package's artifacts
     * of this type through the CPI client and remove every technical name found. A name with no
     * tracked copy on the target leads to no package and so stays in the set.
     */
    private void removeExistingResourcesNamesFromSet(
        Set<String> resourcesNames, TrackedObjectType resourcesType, Landscape landscape, Agent targetAgent, boolean batchMode
    ) {
        TrackedObjectSearchCriteria searchCriteria =
            TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                .agentId(targetAgent.getId())
                .objectTypes(Collections.singletonList(resourcesType))
                .objectNames(new ArrayList<>(resourcesNames))
                .isLastObjects(true)
                .isDeleted(false)
                .build();

        // Packages are deduplicated through PackageInfo's equality over all three fields, so each
        // package is listed once even when several names live in it.
        Set<PackageInfo> packageInfoSet =
            trackedObjectsServiceFacade.searchByCriteria(searchCriteria, false, batchMode)
                .stream()
                .map(
                    resource -> PackageInfo.builder()
                        .technicalName(resource.getSwcName())
                        .displayedName(resource.getDeserializedAdditionalData().getPackageDisplayedName())
                        .externalId(resource.getDeserializedAdditionalData().getPackageExternalId())
                        .build()
                )
                .collect(Collectors.toSet());

        // One CPI client call is made per distinct package.
        for (PackageInfo packageInfo : packageInfoSet) {
            List<CpiIntegrationObjectData> resources = cpiClientsDecoratorFacade.getArtifactsByPackage(
                targetAgent, packageInfo.getTechnicalName(), packageInfo.getDisplayedName(), packageInfo.getExternalId(), resourcesType
            );
            // Every artifact of the type in that package is removed by name, including ones not
            // searched for; remove leaves the set unchanged for names it doesn't contain.
            for (CpiIntegrationObjectData resource : resources) {
                resourcesNames.remove(resource.getTechnicalName());
            }
        }
    }

    /**
     * Decides whether one dependency of an ICO is cut off by its receiver projections; a null or
     * empty config list means nothing is excluded. Receiver names are compared as strings with the
     * dependency name in a type-specific way.
     */
    protected boolean isDependentObjectExcludedByIcoProjection(
        TrackedObject sourceIcoObject, List<ReceiverProjectionConfig> icoReceiverProjectionConfig, RelatedObjectInfo dependentObjectToCheck
    ) {
        if (CollectionUtils.isEmpty(icoReceiverProjectionConfig)) {
            return false;
        }

        // A Supplier is used because a stream can be consumed only once; each get() starts a fresh
        // filtered stream.
        Supplier<Stream<ReceiverProjectionConfig>> excludedReceivers =
            () -> icoReceiverProjectionConfig.stream().filter(ReceiverProjectionConfig::isExcluded);

        TrackedObjectType dependentObjectType = dependentObjectToCheck.getObjectType();
        String dependentObjectName = dependentObjectToCheck.getObjectName();

        switch (dependentObjectType) {
            case PARTY:
                // A party counts as excluded when no non-excluded receiver name starts with the
                // party name plus a pipe. Example: receivers P1|C1 (excluded) and P1|C2 (kept)
                // leave P1 included, while with only P1|C1 excluded P1 is excluded. A party that
                // prefixes no receiver at all is also reported as excluded.
                Supplier<Stream<ReceiverProjectionConfig>> notExcludedReceivers =
                    () -> icoReceiverProjectionConfig.stream().filter(receiverProjectionConfig -> !receiverProjectionConfig.isExcluded());
                return notExcludedReceivers.get().noneMatch(receiver -> receiver.getName().startsWith(dependentObjectName + "|"));

            // A component or system is excluded only when an excluded receiver has exactly its
            // name.
            case COMPONENT:
            case SYSTEM:
                return excludedReceivers.get().anyMatch(receiver -> dependentObjectName.equals(receiver.getName()));

            // A channel is excluded when the receiver of its communication component is fully
            // excluded, or when the receiver interface it serves is excluded.
            case CHANNEL:
                String componentID = TrackedObject.getCommunicationComponentIDFromName(dependentObjectName).toString();
                boolean isReceiverFullyExcluded = excludedReceivers.get().anyMatch(receiver -> componentID.equals(receiver.getName()));
                if (isReceiverFullyExcluded) {
                    return true;
                } else {
                    // Collects receiverName|interfaceName for every excluded interface projection
                    // across all receivers, whether the receiver itself is excluded or not.
                    Set<String> excludedInterfaces = new HashSet<>();
                    for (ReceiverProjectionConfig receiverProjectionConfigEntry : icoReceiverProjectionConfig) {
                        excludedInterfaces.addAll(
                            receiverProjectionConfigEntry.getInterfaceProjectionConfigs()
                                .stream()
                                .filter(InterfaceProjectionConfig::isExcluded)
                                .map(interfaceProjectionConfig -> receiverProjectionConfigEntry.getName() + "|" + interfaceProjectionConfig.getName())
                                .collect(Collectors.toList())
                        );
                    }
                    List<OutboundProcessing> outboundProcessingList = sourceIcoObject.getDeserializedAdditionalData().getOutboundProcessingList();
                    // The first outbound processing of the ICO whose channel string equals the
                    // dependency name supplies a
                    // receiver|interface|namespace|softwareComponentVersion key, with a blank
                    // version turned into an empty string. A match needs receiverName plus a pipe
                    // plus the interface projection name to equal that key.
                    Optional<String> receiverInterfaceRelatedToReceiverChannel = CollectionUtils.emptyIfNull(outboundProcessingList).stream()
                        .filter(outboundProcessing -> outboundProcessing.getCommunicationChannel().toString().equals(dependentObjectName))
                        .findFirst()
                        .map(
                            outboundProcessing ->
                                String.format(
                                    "%s|%s|%s|%s",
                                    outboundProcessing.getReceiver().toString(),
                                    outboundProcessing.getReceiverInterface().getName(),
                                    outboundProcessing.getReceiverInterface().getNamespace(),
                                    StringUtils.defaultIfBlank(outboundProcessing.getReceiverInterface().getSoftwareComponentVersionID(), "")
                                )
                        );
                    // No outbound processing for the channel yields false, so the channel is still
                    // checked.
                    return receiverInterfaceRelatedToReceiverChannel.map(excludedInterfaces::contains).orElse(false);
                }
            default:
                return false;
        }
    }

    /**
     * True only when every listed ICO excludes the dependency; an empty Optional becomes an empty
     * config list, which counts as not excluded. An empty map yields true, as allMatch does on an
     * empty stream.
     */
    protected boolean isDependentObjectExcludedByAllIcoProjectionsWhereItIsPresented(
        Transport transport,
        Map<String, Optional<List<ReceiverProjectionConfig>>> sourceIcoTransportItemToReceiverProjectionConfigForIcosThatHaveCurrentDependentObject,
        RelatedObjectInfo relatedObjectInfo
    ) {
        return sourceIcoTransportItemToReceiverProjectionConfigForIcosThatHaveCurrentDependentObject.entrySet().stream()
            .allMatch(
                entry -> isDependentObjectExcludedByIcoProjection(
                    getTransportItem(transport, entry.getKey()).getTrackedObject(),
                    entry.getValue().orElse(new ArrayList<>()),
                    relatedObjectInfo
                )
            );
    }

    /**
     * Finds the item with the given id; Optional.get throws NoSuchElementException if the
     * transport has no such item.
     */
    private TransportItem getTransportItem(Transport transport, String transportItemId) {
        return transport.getTransportItems().stream()
            .filter(item -> item.getId().equals(transportItemId))
            .findFirst()
            .get();
    }

    /**
     * Package coordinates passed to the CPI client; Lombok equality over all three fields lets a
     * Set drop duplicate packages.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @Builder
    private static class PackageInfo {

        private String technicalName;
        private String displayedName;
        private String externalId;
    }
}
