/*
 * Runs a fixed sequence of data migration steps once, when Spring initializes this bean. Each step
 * is an injected bean, and its process method is called with the argument true, strictly one after
 * another in source order on the thread that creates the bean. The bean exists only if a bean
 * named irtCustomChangesService is present, and DependsOn makes Spring initialize that bean first.
 * If a step throws, the exception leaves the PostConstruct method and bean creation fails, so the
 * steps after it are not run.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.dao.migration.v2109.AddTrackedObjectNameMappingRules;
import com.garravan.irt.dao.migration.v2109.ESRTrackedObjectsDuplicationResolver;
import com.garravan.irt.dao.migration.v2109.FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes;
import com.garravan.irt.dao.migration.v2109.RfcMessagesMigration;
import com.garravan.irt.dao.migration.v2109.SaAndRaTransportConfigurationDataCreation;
import com.garravan.irt.dao.migration.v2109.SwcIdInitialization;
import com.garravan.irt.dao.migration.v2109.TrackedObjectUniqueKeyTableInitialization;
import com.garravan.irt.dao.migration.v2109.TransportApprovalDataInitialization;
import com.garravan.irt.dao.migration.v2201.RemoveRedundantPrefixFromEmail;
import com.garravan.irt.dao.migration.v2203.UpdateTrackedObjectNameMappingRules;
import com.garravan.irt.dao.migration.v2205.AddNameMappingRulesForScriptCollectionAndCpiMessageMapping;
import com.garravan.irt.dao.migration.v2206.FetchPolicyInitialization;
import com.garravan.irt.dao.migration.v2207.RemoveNewRecordingRequests;
import com.garravan.irt.dao.migration.v2208.MigrateExternalTicketLinkToTicketModel;
import com.garravan.irt.dao.migration.v2304.UpdateQueueNameMappingRules;
import com.garravan.irt.dao.migration.v2306.DeleteOrphanCpiArtifactArchives;
import com.garravan.irt.dao.migration.v2306.RenameMigrationProfileType;
import com.garravan.irt.dao.migration.v2308.AddNameMappingRulesForFunctionLibraries;
import com.garravan.irt.dao.migration.v2309.MigrationTemplatesInitialization;
import com.garravan.irt.dao.migration.v2310.LinkUnexpectedTestRunResultsAndMessageRuns;
import com.garravan.irt.dao.migration.v2310.RenameAgentPropertyOnlyManualModulesUpdate;
import com.garravan.irt.dao.migration.v2311.AddProcessDirectSenderMigrationTemplate;
import com.garravan.irt.dao.migration.v2311.MigrateDisplayedNameFromAdditionalDataToTrackedObject;
import com.garravan.irt.dao.migration.v2311.RenameTestConfigurationPropertiesSplitterScenario;
import com.garravan.irt.dao.migration.v2312.DeleteWrongLinksToSourcePiObjects;
import com.garravan.irt.dao.migration.v2312.UpdateSoapMigrationTemplates;
import com.garravan.irt.dao.migration.v2401.InitializeIflowTechnicalNameForMessages;
import com.garravan.irt.dao.migration.v2401.RenameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible;
import com.garravan.irt.dao.migration.v2401.UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp;
import com.garravan.irt.dao.migration.v2402.AddSFTPMigrationTemplates;
import com.garravan.irt.dao.migration.v2402.InitializeTagScopeForExistingTechnicalTags;
import com.garravan.irt.dao.migration.v2404.InitLandscapeEmailNotificationConfig;
import com.garravan.irt.dao.migration.v2404.InitTransportExecutors;
import com.garravan.irt.dao.migration.v2405.RenameReceiverProjectionConfigs;
import com.garravan.irt.dao.migration.v2405.UpdateProcessDirectSenderMigrationTemplate;
import com.garravan.irt.dao.migration.v2406.MigratePidMappingRules;
import com.garravan.irt.dao.migration.v2408.ChangeInterfaceDeterminationUrlToCollection;
import com.garravan.irt.dao.migration.v2408.InitPlatformForConsumers;
import com.garravan.irt.dao.migration.v2409.CalculateFingerprintForCpiTrackedObjects;
import com.garravan.irt.dao.migration.v2409.InitParentObjectTypeForResources;
import com.garravan.irt.dao.migration.v2409.InitPropertySkipSynchronizationOfDataTypesByDefault;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * ConditionalOnBean means that without a bean named irtCustomChangesService this service is not
 * registered and no migration runs at all. DependsOn makes Spring fully initialize that bean
 * before this one is constructed. RequiredArgsConstructor generates a constructor taking every
 * final field, so Spring supplies all steps by constructor injection. Adding a step therefore
 * needs only a new final field here plus a call below.
 */
@Service
@ConditionalOnBean(name = "irtCustomChangesService")
@DependsOn("irtCustomChangesService")
@RequiredArgsConstructor
public class DataMigrationService {

    /**
     * Used only for the start and completion messages; the steps themselves are not logged from
     * this class.
     */
    private static final Logger log = LoggerFactory.getLogger(DataMigrationService.class);

    /**
     * The field declaration order fixes the parameter order of the generated constructor but not
     * the order in which the steps run. That order is set only by the sequence of calls in
     * executeDataMigration.
     */
    private final TransportApprovalDataInitialization transportApprovalDataInitialization;
    private final SaAndRaTransportConfigurationDataCreation saAndRaTransportConfigurationDataCreation;
    private final SwcIdInitialization swcIdInitialization;
    private final RfcMessagesMigration rfcMessagesMigration;
    private final FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes fixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes;

    /**
     * Second group of injected steps. The blank line separating the groups has no effect on
     * injection or on execution.
     */
    private final ESRTrackedObjectsDuplicationResolver esrTrackedObjectsDuplicationResolver;
    private final TrackedObjectUniqueKeyTableInitialization trackedObjectUniqueKeyTableInitialization;
    private final AddTrackedObjectNameMappingRules addTrackedObjectNameMappingRules;
    private final RemoveRedundantPrefixFromEmail removeRedundantPrefixFromEmail;
    private final UpdateTrackedObjectNameMappingRules updateTrackedObjectNameMappingRules;
    private final AddNameMappingRulesForScriptCollectionAndCpiMessageMapping addNameMappingRulesForScriptCollectionAndCpiMessageMapping;
    private final FetchPolicyInitialization fetchPolicyInitialization;
    private final RemoveNewRecordingRequests removeNewRecordingRequests;
    private final MigrateExternalTicketLinkToTicketModel migrateExternalTicketLinkToTicketModel;
    private final UpdateQueueNameMappingRules updateQueueNameMappingRules;
    private final RenameMigrationProfileType renameMigrationProfileType;
    private final DeleteOrphanCpiArtifactArchives deleteOrphanCpiArtifactArchives;
    private final AddNameMappingRulesForFunctionLibraries addNameMappingRulesForFunctionLibraries;
    private final MigrationTemplatesInitialization migrationTemplatesInitialization;
    private final LinkUnexpectedTestRunResultsAndMessageRuns linkUnexpectedTestRunResultsAndMessageRuns;
    private final RenameAgentPropertyOnlyManualModulesUpdate renameAgentPropertyOnlyManualModulesUpdate;
    private final RenameTestConfigurationPropertiesSplitterScenario renameTestConfigurationPropertiesSplitterScenario;
    private final AddProcessDirectSenderMigrationTemplate addProcessDirectSenderMigrationTemplate;
    private final MigrateDisplayedNameFromAdditionalDataToTrackedObject migrateDisplayedNameFromAdditionalDataToTrackedObject;
    private final DeleteWrongLinksToSourcePiObjects deleteWrongLinksToSourcePiObjects;
    private final UpdateSoapMigrationTemplates updateSoapMigrationTemplates;
    private final InitializeIflowTechnicalNameForMessages initializeIflowTechnicalNameForMessages;
    private final RenameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible renameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible;
    private final UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp updateSsoUrlForCloudFoundryAgentsWithoutCustomIdp;
    private final InitializeTagScopeForExistingTechnicalTags initializeTagScopeForExistingTechnicalTags;
    private final AddSFTPMigrationTemplates addSFTPMigrationTemplates;
    private final InitTransportExecutors initTransportExecutors;
    private final InitLandscapeEmailNotificationConfig initLandscapeEmailNotificationConfig;
    private final RenameReceiverProjectionConfigs renameReceiverProjectionConfigs;
    private final UpdateProcessDirectSenderMigrationTemplate updateProcessDirectSenderMigrationTemplate;
    private final MigratePidMappingRules migratePidMappingRules;
    private final InitPlatformForConsumers initPlatformForConsumers;
    private final ChangeInterfaceDeterminationUrlToCollection changeInterfaceDeterminationUrlToCollection;
    private final CalculateFingerprintForCpiTrackedObjects calculateFingerprintForCpiTrackedObjects;
    private final InitPropertySkipSynchronizationOfDataTypesByDefault initPropertySkipSynchronizationOfDataTypesByDefault;
    private final InitParentObjectTypeForResources initParentObjectTypeForResources;

    /**
     * Spring calls this method exactly once, after constructor injection has supplied every step
     * and before this bean is handed to any bean that depends on it. All work happens
     * synchronously here, so a long migration delays application startup.
     */
    @PostConstruct
    public void executeDataMigration() {
        // Paired with the completion message at the end. If this line appears in the log without
        // the completion line, a step either threw or is still running.
        log.info("Processing data migrations...");

        // Every step receives the same literal argument true, and this class passes nothing else
        // to them. Each call begins only after the previous one has returned, so every step sees
        // the data exactly as the earlier steps left it. Moving a call changes that input, and it
        // also changes which later steps are skipped when an earlier one throws.
        transportApprovalDataInitialization.process(true);
        saAndRaTransportConfigurationDataCreation.process(true);
        swcIdInitialization.process(true);
        rfcMessagesMigration.process(true);
        fixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes.process(true);

        // The sequence continues without any pause, transaction boundary or error handling in this
        // class. Any transactional behaviour or catching of errors, if present, belongs to the
        // individual step beans.
        esrTrackedObjectsDuplicationResolver.process(true);
        // Runs directly after the duplication resolver. Keeping this pair in this order means the
        // key table is initialized only after that resolver has finished with the tracked objects.
        trackedObjectUniqueKeyTableInitialization.process(true);
        addTrackedObjectNameMappingRules.process(true);
        removeRedundantPrefixFromEmail.process(true);
        // Runs after addTrackedObjectNameMappingRules, so it operates on whatever rules that
        // earlier call produced in this same run.
        updateTrackedObjectNameMappingRules.process(true);
        addNameMappingRulesForScriptCollectionAndCpiMessageMapping.process(true);
        fetchPolicyInitialization.process(true);
        removeNewRecordingRequests.process(true);
        migrateExternalTicketLinkToTicketModel.process(true);
        updateQueueNameMappingRules.process(true);
        renameMigrationProfileType.process(true);
        deleteOrphanCpiArtifactArchives.process(true);
        addNameMappingRulesForFunctionLibraries.process(true);
        // Runs before the later template steps, such as addProcessDirectSenderMigrationTemplate,
        // updateSoapMigrationTemplates, addSFTPMigrationTemplates and
        // updateProcessDirectSenderMigrationTemplate. Those later calls therefore see whatever
        // this call created.
        migrationTemplatesInitialization.process(true);
        linkUnexpectedTestRunResultsAndMessageRuns.process(true);
        renameAgentPropertyOnlyManualModulesUpdate.process(true);
        renameTestConfigurationPropertiesSplitterScenario.process(true);
        addProcessDirectSenderMigrationTemplate.process(true);
        migrateDisplayedNameFromAdditionalDataToTrackedObject.process(true);
        deleteWrongLinksToSourcePiObjects.process(true);
        updateSoapMigrationTemplates.process(true);
        initializeIflowTechnicalNameForMessages.process(true);
        renameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible.process(true);
        updateSsoUrlForCloudFoundryAgentsWithoutCustomIdp.process(true);
        initializeTagScopeForExistingTechnicalTags.process(true);
        addSFTPMigrationTemplates.process(true);
        initTransportExecutors.process(true);
        initLandscapeEmailNotificationConfig.process(true);
        renameReceiverProjectionConfigs.process(true);
        // Runs after addProcessDirectSenderMigrationTemplate in the same pass, so on any single
        // startup the add step always comes before this update.
        updateProcessDirectSenderMigrationTemplate.process(true);
        migratePidMappingRules.process(true);
        initPlatformForConsumers.process(true);
        changeInterfaceDeterminationUrlToCollection.process(true);
        calculateFingerprintForCpiTrackedObjects.process(true);
        initPropertySkipSynchronizationOfDataTypesByDefault.process(true);
        // The final step. A new migration appended after this call runs after every existing one,
        // and it is skipped whenever any earlier step throws.
        initParentObjectTypeForResources.process(true);

        // Reached only when all steps have returned normally. It is logged even if some steps had
        // nothing to change, because this class does not inspect their results.
        log.info("Data migrations processing completed");
    }
}
