/*
 * Runs the registered data migrations once at startup, after the irtCustomChangesService bean
 * exists. Spring injects one bean per migration through the constructor that Lombok generates and
 * then calls executeDataMigration, which calls process(true) on each bean in the fixed order
 * written there. Each process call catches and logs its own exceptions, so one failing migration
 * does not stop the ones after it. Each migration's per-organization flag turns a rerun at a later
 * startup into a no-op for organizations already done.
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

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * The service is created only when a bean named irtCustomChangesService is present, so without
 * that bean no migration runs. DependsOn makes Spring initialize that bean first.
 */
@Service
@ConditionalOnBean(name = "irtCustomChangesService")
@DependsOn("irtCustomChangesService")
@RequiredArgsConstructor
@Slf4j
public class DataMigrationService {

    /**
     * RequiredArgsConstructor turns every final field into a constructor argument, so each
     * migration bean must exist in the context or the service cannot be built. A field added
     * without a matching process call below is injected but never run.
     */
    private final TransportApprovalDataInitialization transportApprovalDataInitialization;
    private final SaAndRaTransportConfigurationDataCreation saAndRaTransportConfigurationDataCreation;
    private final SwcIdInitialization swcIdInitialization;
    private final RfcMessagesMigration rfcMessagesMigration;
    private final FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes fixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes;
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

    /**
     * PostConstruct runs this once, on the initializing thread, after all fields are injected.
     * Context startup therefore waits until every migration has finished.
     */
    @PostConstruct
    public void executeDataMigration() {
        // This line and the completion log below are written even when migrations fail, because
        // process catches those exceptions itself.
        log.info("Processing data migrations...");

        // The calls run one after another in this order. A migration that needs data written by
        // another must be called after it. Passing true puts each migration in batch mode for its
        // property lookup, its work and its flag update.
        transportApprovalDataInitialization.process(true);
        saAndRaTransportConfigurationDataCreation.process(true);
        swcIdInitialization.process(true);
        rfcMessagesMigration.process(true);
        fixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes.process(true);
        esrTrackedObjectsDuplicationResolver.process(true);
        trackedObjectUniqueKeyTableInitialization.process(true);
        addTrackedObjectNameMappingRules.process(true);
        removeRedundantPrefixFromEmail.process(true);
        updateTrackedObjectNameMappingRules.process(true);
        addNameMappingRulesForScriptCollectionAndCpiMessageMapping.process(true);
        fetchPolicyInitialization.process(true);
        removeNewRecordingRequests.process(true);
        migrateExternalTicketLinkToTicketModel.process(true);
        updateQueueNameMappingRules.process(true);
        renameMigrationProfileType.process(true);
        deleteOrphanCpiArtifactArchives.process(true);
        addNameMappingRulesForFunctionLibraries.process(true);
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
        // Last call in the sequence, so a migration appended after it runs after all existing
        // ones.
        addSFTPMigrationTemplates.process(true);

        //execute new data migrations here

        log.info("Data migrations processing completed");
    }

}
