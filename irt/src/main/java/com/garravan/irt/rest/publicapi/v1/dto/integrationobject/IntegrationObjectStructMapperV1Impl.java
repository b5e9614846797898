/*
 * Converts internal integration object models into V1 public API DTOs by reading each property
 * through its getter and writing it through the matching setter. It also converts a V1 message
 * header back into the internal type. integrationObjectToIntegrationObjectV1 maps a whole object:
 * it copies the top-level fields and hands each nested part (PRO data, CPI data, test
 * configuration, recording configuration) to its own method. The PRO data method in turn hands off
 * the message header. Every mapping method returns null for null input, so a missing nested part
 * becomes a null field in the DTO instead of an exception. Set-valued filters are copied into new
 * HashSets.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.HashSet;
import java.util.Set;

/**
 * Declares no fields, so the shared INSTANCE keeps no state between calls.
 */
public class IntegrationObjectStructMapperV1Impl implements IntegrationObjectStructMapperV1 {

    /**
     * Builds the full DTO, for example: an object with PRO data but no CPI data yields a DTO whose
     * cpiIntegrationObjectData is null while proIntegrationObjectData and both configurations are
     * filled in.
     */
    @Override
    public IntegrationObjectV1 integrationObjectToIntegrationObjectV1(IntegrationObject integrationObject) {
        // A null root gives a null DTO, not an empty one.
        if ( integrationObject == null ) {
            return null;
        }

        IntegrationObjectV1 integrationObjectV1 = new IntegrationObjectV1();

        integrationObjectV1.setId( integrationObject.getId() );
        integrationObjectV1.setAgentId( integrationObject.getAgentId() );
        integrationObjectV1.setHcpObjectDataId( integrationObject.getHcpObjectDataId() );
        integrationObjectV1.setProObjectDataId( integrationObject.getProObjectDataId() );
        integrationObjectV1.setHash( integrationObject.getHash() );
        integrationObjectV1.setObjectType( integrationObject.getObjectType() );
        integrationObjectV1.setLastSynchronizationDate( integrationObject.getLastSynchronizationDate() );
        integrationObjectV1.setTestConfigurationModificationDate( integrationObject.getTestConfigurationModificationDate() );
        integrationObjectV1.setTestConfigurationModifiedBy( integrationObject.getTestConfigurationModifiedBy() );
        integrationObjectV1.setRecordingConfigurationId( integrationObject.getRecordingConfigurationId() );
        integrationObjectV1.setTestConfigurationId( integrationObject.getTestConfigurationId() );
        // isDeleted is a boolean getter, so the flag is copied as a value and cannot be null.
        integrationObjectV1.setDeleted( integrationObject.isDeleted() );
        // The nested parts are mapped by the methods below, and each one returns null when the
        // model has no such part.
        integrationObjectV1.setProIntegrationObjectData( proIntegrationObjectDataToProIntegrationObjectDataV1( integrationObject.getProIntegrationObjectData() ) );
        integrationObjectV1.setCpiIntegrationObjectData( cpiIntegrationObjectDataToCpiIntegrationObjectDataV1( integrationObject.getCpiIntegrationObjectData() ) );
        integrationObjectV1.setTestConfiguration( testConfigurationToTestConfigurationV1( integrationObject.getTestConfiguration() ) );
        integrationObjectV1.setRecordingConfiguration( recordingConfigurationToRecordingConfigurationV1( integrationObject.getRecordingConfiguration() ) );

        return integrationObjectV1;
    }

    /**
     * Combines two sources. Four values come from the nested additional data and are set only when
     * present. The remaining fields come from the data object itself, and the header is converted
     * separately.
     */
    @Override
    public ProIntegrationObjectDataV1 proIntegrationObjectDataToProIntegrationObjectDataV1(ProIntegrationObjectData proIntegrationObjectData) {
        if ( proIntegrationObjectData == null ) {
            return null;
        }

        ProIntegrationObjectDataV1 proIntegrationObjectDataV1 = new ProIntegrationObjectDataV1();

        // Each helper walks from proIntegrationObjectData to deserializedAdditionalData and then
        // to the value, returning null at the first missing link. If
        // getDeserializedAdditionalData() returns null, all four setters below are skipped and
        // those DTO fields keep whatever the constructor left in them.
        ProcessingType scenarioProcessingType = proIntegrationObjectDataDeserializedAdditionalDataScenarioProcessingType( proIntegrationObjectData );
        if ( scenarioProcessingType != null ) {
            proIntegrationObjectDataV1.setScenarioProcessingType( scenarioProcessingType );
        }
        String integrationFlowTitle = proIntegrationObjectDataDeserializedAdditionalDataIntegrationFlowTitle( proIntegrationObjectData );
        if ( integrationFlowTitle != null ) {
            proIntegrationObjectDataV1.setIntegrationFlowTitle( integrationFlowTitle );
        }
        String scenarioId = proIntegrationObjectDataDeserializedAdditionalDataScenarioId( proIntegrationObjectData );
        if ( scenarioId != null ) {
            proIntegrationObjectDataV1.setScenarioId( scenarioId );
        }
        String trackedObjectId = proIntegrationObjectDataDeserializedAdditionalDataTrackedObjectId( proIntegrationObjectData );
        if ( trackedObjectId != null ) {
            proIntegrationObjectDataV1.setTrackedObjectId( trackedObjectId );
        }
        // These direct fields are copied unconditionally, whether or not the additional data was
        // present.
        proIntegrationObjectDataV1.setId( proIntegrationObjectData.getId() );
        // The internal header becomes a new MessageHeaderIDV1, or null when the data has no
        // header.
        proIntegrationObjectDataV1.setHeader( messageHeaderIDToMessageHeaderIDV1( proIntegrationObjectData.getHeader() ) );
        // The three has-flags are read through boolean getters and copied as values.
        proIntegrationObjectDataV1.setHasIrtModules( proIntegrationObjectData.isHasIrtModules() );
        proIntegrationObjectDataV1.setHasValidationErrors( proIntegrationObjectData.isHasValidationErrors() );
        proIntegrationObjectDataV1.setHasValidationWarnings( proIntegrationObjectData.isHasValidationWarnings() );

        return proIntegrationObjectDataV1;
    }

    /**
     * Copies the thirteen CPI fields one for one with no conversion. Optional fields such as
     * version, status or the deployment details pass through as null when the model has none.
     */
    @Override
    public CpiIntegrationObjectDataV1 cpiIntegrationObjectDataToCpiIntegrationObjectDataV1(CpiIntegrationObjectData cpiIntegrationObjectData) {
        if ( cpiIntegrationObjectData == null ) {
            return null;
        }

        CpiIntegrationObjectDataV1 cpiIntegrationObjectDataV1 = new CpiIntegrationObjectDataV1();

        cpiIntegrationObjectDataV1.setId( cpiIntegrationObjectData.getId() );
        cpiIntegrationObjectDataV1.setExternalId( cpiIntegrationObjectData.getExternalId() );
        cpiIntegrationObjectDataV1.setTechnicalName( cpiIntegrationObjectData.getTechnicalName() );
        cpiIntegrationObjectDataV1.setDisplayedName( cpiIntegrationObjectData.getDisplayedName() );
        cpiIntegrationObjectDataV1.setVersion( cpiIntegrationObjectData.getVersion() );
        cpiIntegrationObjectDataV1.setCreationDate( cpiIntegrationObjectData.getCreationDate() );
        cpiIntegrationObjectDataV1.setCreatedBy( cpiIntegrationObjectData.getCreatedBy() );
        cpiIntegrationObjectDataV1.setModificationDate( cpiIntegrationObjectData.getModificationDate() );
        cpiIntegrationObjectDataV1.setModifiedBy( cpiIntegrationObjectData.getModifiedBy() );
        cpiIntegrationObjectDataV1.setDeploymentDate( cpiIntegrationObjectData.getDeploymentDate() );
        cpiIntegrationObjectDataV1.setDeployedBy( cpiIntegrationObjectData.getDeployedBy() );
        cpiIntegrationObjectDataV1.setStatus( cpiIntegrationObjectData.getStatus() );
        // deployed is a primitive boolean in the DTO, so it always carries a value, false
        // included.
        cpiIntegrationObjectDataV1.setDeployed( cpiIntegrationObjectData.isDeployed() );

        return cpiIntegrationObjectDataV1;
    }

    /**
     * This is the only mapping in the V1-to-internal direction. It copies the six sender, receiver
     * and interface identifiers field by field.
     */
    @Override
    public MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1) {
        if ( messageHeaderIDV1 == null ) {
            return null;
        }

        MessageHeaderID messageHeaderID = new MessageHeaderID();

        messageHeaderID.setSenderPartyID( messageHeaderIDV1.getSenderPartyID() );
        messageHeaderID.setSenderComponentID( messageHeaderIDV1.getSenderComponentID() );
        messageHeaderID.setInterfaceName( messageHeaderIDV1.getInterfaceName() );
        messageHeaderID.setInterfaceNamespace( messageHeaderIDV1.getInterfaceNamespace() );
        messageHeaderID.setReceiverPartyID( messageHeaderIDV1.getReceiverPartyID() );
        messageHeaderID.setReceiverComponentID( messageHeaderIDV1.getReceiverComponentID() );

        return messageHeaderID;
    }

    /**
     * Copies the test configuration field by field. Only the run-step filter set is rebuilt, and
     * the other values are set as the getters return them.
     */
    protected TestConfigurationV1 testConfigurationToTestConfigurationV1(IntegrationObject.TestConfiguration testConfiguration) {
        if ( testConfiguration == null ) {
            return null;
        }

        TestConfigurationV1 testConfigurationV1 = new TestConfigurationV1();

        testConfigurationV1.setItemIgnoreExpressions( testConfiguration.getItemIgnoreExpressions() );
        testConfigurationV1.setMessagePropertiesIgnoreExpressions( testConfiguration.getMessagePropertiesIgnoreExpressions() );
        testConfigurationV1.setOrderExpressions( testConfiguration.getOrderExpressions() );
        testConfigurationV1.setComparisonStrategyType( testConfiguration.getComparisonStrategyType() );
        testConfigurationV1.setResultNotificationDelay( testConfiguration.getResultNotificationDelay() );
        testConfigurationV1.setRunOnSenderScenario( testConfiguration.isRunOnSenderScenario() );
        testConfigurationV1.setSenderScenarioId( testConfiguration.getSenderScenarioId() );
        testConfigurationV1.setTestWithOrWithoutModulesAutomatically( testConfiguration.isTestWithOrWithoutModulesAutomatically() );
        testConfigurationV1.setTestWithAgentSenderModules( testConfiguration.isTestWithAgentSenderModules() );
        testConfigurationV1.setTestWithTransmissionNumberModule( testConfiguration.isTestWithTransmissionNumberModule() );
        testConfigurationV1.setStopMessageWhenProcessingIsFinished( testConfiguration.isStopMessageWhenProcessingIsFinished() );
        testConfigurationV1.setRunStepsSelectionStrategy( testConfiguration.getRunStepsSelectionStrategy() );
        // A new HashSet is built from the source set, so the setter receives a different set
        // instance from the model's. A null filter stays null rather than becoming an empty set,
        // and any iteration order the source set had is not kept.
        Set<String> set = testConfiguration.getRunStepsFilter();
        if ( set != null ) {
            testConfigurationV1.setRunStepsFilter( new HashSet<String>( set ) );
        }
        else {
            testConfigurationV1.setRunStepsFilter( null );
        }
        testConfigurationV1.setUseOnlyFinishingRunSteps( testConfiguration.isUseOnlyFinishingRunSteps() );

        return testConfigurationV1;
    }

    /**
     * Maps the recording configuration. Its three String-set filters are each rebuilt into a new
     * HashSet, and the remaining fields are copied directly.
     */
    protected RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        if ( recordingConfiguration == null ) {
            return null;
        }

        RecordingConfigurationV1 recordingConfigurationV1 = new RecordingConfigurationV1();

        // The same null rule applies to each filter. For example, a null partner filter with a
        // message filter of two entries yields a DTO with a two-entry message filter and a null
        // partner filter.
        Set<String> set = recordingConfiguration.getMessageFilter();
        if ( set != null ) {
            recordingConfigurationV1.setMessageFilter( new HashSet<String>( set ) );
        }
        else {
            recordingConfigurationV1.setMessageFilter( null );
        }
        Set<String> set1 = recordingConfiguration.getPartnerFilter();
        if ( set1 != null ) {
            recordingConfigurationV1.setPartnerFilter( new HashSet<String>( set1 ) );
        }
        else {
            recordingConfigurationV1.setPartnerFilter( null );
        }
        Set<String> set2 = recordingConfiguration.getRunStepsFilter();
        if ( set2 != null ) {
            recordingConfigurationV1.setRunStepsFilter( new HashSet<String>( set2 ) );
        }
        else {
            recordingConfigurationV1.setRunStepsFilter( null );
        }
        // The scalar options, expressions and flags are copied as returned, with no defaults
        // applied for missing values.
        recordingConfigurationV1.setMessageCount( recordingConfiguration.getMessageCount() );
        recordingConfigurationV1.setEnablePerMessageAndPartnerCombinationStrategy( recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy() );
        recordingConfigurationV1.setRecordingPeriod( recordingConfiguration.getRecordingPeriod() );
        recordingConfigurationV1.setMessageExpression( recordingConfiguration.getMessageExpression() );
        recordingConfigurationV1.setPartnerExpression( recordingConfiguration.getPartnerExpression() );
        recordingConfigurationV1.setOrderExpressions( recordingConfiguration.getOrderExpressions() );
        recordingConfigurationV1.setUseAlphaNumericOrderNumber( recordingConfiguration.isUseAlphaNumericOrderNumber() );
        recordingConfigurationV1.setDontCalculateOrderNumberForSingleEntry( recordingConfiguration.isDontCalculateOrderNumberForSingleEntry() );
        recordingConfigurationV1.setRecord3rdStageMessage( recordingConfiguration.isRecord3rdStageMessage() );
        recordingConfigurationV1.setRecordAdapterPayloadsIfPossible( recordingConfiguration.isRecordAdapterPayloadsIfPossible() );
        recordingConfigurationV1.setDownloadMplAttachments( recordingConfiguration.isDownloadMplAttachments() );
        recordingConfigurationV1.setRunStepsSelectionStrategy( recordingConfiguration.getRunStepsSelectionStrategy() );
        recordingConfigurationV1.setUseOnlyFinishingRunSteps( recordingConfiguration.isUseOnlyFinishingRunSteps() );
        recordingConfigurationV1.setRecordIFlowChain( recordingConfiguration.isRecordIFlowChain() );

        return recordingConfigurationV1;
    }

    /**
     * Null-tolerant path read for the processing type. A missing data object, missing additional
     * data or missing value all yield null, which tells the caller to skip the setter.
     */
    private ProcessingType proIntegrationObjectDataDeserializedAdditionalDataScenarioProcessingType(ProIntegrationObjectData proIntegrationObjectData) {
        if ( proIntegrationObjectData == null ) {
            return null;
        }
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        ProcessingType scenarioProcessingType = deserializedAdditionalData.getScenarioProcessingType();
        if ( scenarioProcessingType == null ) {
            return null;
        }
        return scenarioProcessingType;
    }

    /**
     * Same null-tolerant walk as above, ending at the integration flow title.
     */
    private String proIntegrationObjectDataDeserializedAdditionalDataIntegrationFlowTitle(ProIntegrationObjectData proIntegrationObjectData) {
        if ( proIntegrationObjectData == null ) {
            return null;
        }
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String integrationFlowTitle = deserializedAdditionalData.getIntegrationFlowTitle();
        if ( integrationFlowTitle == null ) {
            return null;
        }
        return integrationFlowTitle;
    }

    /**
     * Same null-tolerant walk, ending at the scenario id.
     */
    private String proIntegrationObjectDataDeserializedAdditionalDataScenarioId(ProIntegrationObjectData proIntegrationObjectData) {
        if ( proIntegrationObjectData == null ) {
            return null;
        }
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String scenarioId = deserializedAdditionalData.getScenarioId();
        if ( scenarioId == null ) {
            return null;
        }
        return scenarioId;
    }

    /**
     * Same null-tolerant walk, ending at the tracked object id.
     */
    private String proIntegrationObjectDataDeserializedAdditionalDataTrackedObjectId(ProIntegrationObjectData proIntegrationObjectData) {
        if ( proIntegrationObjectData == null ) {
            return null;
        }
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String trackedObjectId = deserializedAdditionalData.getTrackedObjectId();
        if ( trackedObjectId == null ) {
            return null;
        }
        return trackedObjectId;
    }

    /**
     * Internal-to-V1 counterpart of messageHeaderIDV1ToMessageHeaderID. It copies the same six
     * identifiers in the opposite direction and returns null for a null header.
     */
    protected MessageHeaderIDV1 messageHeaderIDToMessageHeaderIDV1(MessageHeaderID messageHeaderID) {
        if ( messageHeaderID == null ) {
            return null;
        }

        MessageHeaderIDV1 messageHeaderIDV1 = new MessageHeaderIDV1();

        messageHeaderIDV1.setSenderPartyID( messageHeaderID.getSenderPartyID() );
        messageHeaderIDV1.setSenderComponentID( messageHeaderID.getSenderComponentID() );
        messageHeaderIDV1.setInterfaceName( messageHeaderID.getInterfaceName() );
        messageHeaderIDV1.setInterfaceNamespace( messageHeaderID.getInterfaceNamespace() );
        messageHeaderIDV1.setReceiverPartyID( messageHeaderID.getReceiverPartyID() );
        messageHeaderIDV1.setReceiverComponentID( messageHeaderID.getReceiverComponentID() );

        return messageHeaderIDV1;
    }
}
