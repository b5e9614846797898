/*
 * Converts internal recording requests into the public v1 DTO, one at a time or as a list.
 * Top-level fields are copied straight across. The used recording configuration, historic lookup
 * period, fetch policy and password-update flag live in the request's deserialized additional
 * data, so each is read by its own private helper that stops at the first null in the chain. The
 * nested configuration is converted by a separate method that copies its three filter sets. The
 * class has no fields, so a call depends only on its argument.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordingRequestStructMapperV1Impl implements RecordingRequestStructMapperV1 {

    @Override
    public RecordingRequestV1 recordingRequestToRecordingRequestV1(RecordingRequest recordingRequest) {
        if ( recordingRequest == null ) {
            return null;
        }

        RecordingRequestV1 recordingRequestV1 = new RecordingRequestV1();

        IntegrationObject.RecordingConfiguration recordingConfiguration = recordingRequestDeserializedAdditionalDataUsedRecordingConfiguration( recordingRequest );
        if ( recordingConfiguration != null ) {
            recordingRequestV1.setUsedRecordingConfiguration( recordingConfigurationToRecordingConfigurationV1( recordingConfiguration ) );
        }
        HistoricLookupPeriod historicLookupPeriod = recordingRequestDeserializedAdditionalDataHistoricLookupPeriod( recordingRequest );
        if ( historicLookupPeriod != null ) {
            recordingRequestV1.setHistoricLookupPeriod( historicLookupPeriod );
        }
        FetchPolicyType fetchPolicy = recordingRequestDeserializedAdditionalDataFetchPolicy( recordingRequest );
        if ( fetchPolicy != null ) {
            recordingRequestV1.setFetchPolicy( fetchPolicy );
        }
        // The helper returns false when the request or its additional data is missing, so the DTO
        // always gets an explicit boolean here.
        boolean updateChannelsWithPassword = recordingRequestDeserializedAdditionalDataUpdateChannelsWithPassword( recordingRequest );
        recordingRequestV1.setUpdateChannelsWithPassword( updateChannelsWithPassword );
        recordingRequestV1.setId( recordingRequest.getId() );
        recordingRequestV1.setAgentObjectId( recordingRequest.getAgentObjectId() );
        recordingRequestV1.setTestingTemplateId( recordingRequest.getTestingTemplateId() );
        recordingRequestV1.setTestRunId( recordingRequest.getTestRunId() );
        recordingRequestV1.setCreationDate( recordingRequest.getCreationDate() );
        recordingRequestV1.setCreatedBy( recordingRequest.getCreatedBy() );
        // The count comes from the request's own getter, not from the used configuration mapped
        // above.
        recordingRequestV1.setMessageCount( recordingRequest.getMessageCount() );
        // The DTO's STARTED default is always overwritten here with the model's state, whatever
        // that value is.
        recordingRequestV1.setState( recordingRequest.getState() );

        return recordingRequestV1;
    }

    @Override
    public List<RecordingRequestV1> recordingRequestListToRecordingRequestV1List(List<RecordingRequest> recordingRequests) {
        if ( recordingRequests == null ) {
            return null;
        }

        List<RecordingRequestV1> list = new ArrayList<RecordingRequestV1>( recordingRequests.size() );
        for ( RecordingRequest recordingRequest : recordingRequests ) {
            list.add( recordingRequestToRecordingRequestV1( recordingRequest ) );
        }

        return list;
    }

    /**
     * Returns null when the request, its additional data or the configuration is absent. A
     * non-null result goes to recordingConfigurationToRecordingConfigurationV1 in the caller.
     */
    private IntegrationObject.RecordingConfiguration recordingRequestDeserializedAdditionalDataUsedRecordingConfiguration(RecordingRequest recordingRequest) {
        if ( recordingRequest == null ) {
            return null;
        }
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        IntegrationObject.RecordingConfiguration usedRecordingConfiguration = deserializedAdditionalData.getUsedRecordingConfiguration();
        if ( usedRecordingConfiguration == null ) {
            return null;
        }
        return usedRecordingConfiguration;
    }

    /**
     * Each filter set is copied into a new HashSet, so later edits to the DTO's sets leave the
     * model's sets untouched. The copy keeps HashSet iteration order, not the source's order. A
     * null set stays null rather than becoming empty. All other values, including the order
     * expressions, are passed on as the getters return them, with no copy.
     */
    protected RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        if ( recordingConfiguration == null ) {
            return null;
        }

        RecordingConfigurationV1 recordingConfigurationV1 = new RecordingConfigurationV1();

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
     * Same null-chain walk as the configuration helper; null means no lookup period was stored.
     */
    private HistoricLookupPeriod recordingRequestDeserializedAdditionalDataHistoricLookupPeriod(RecordingRequest recordingRequest) {
        if ( recordingRequest == null ) {
            return null;
        }
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        HistoricLookupPeriod historicLookupPeriod = deserializedAdditionalData.getHistoricLookupPeriod();
        if ( historicLookupPeriod == null ) {
            return null;
        }
        return historicLookupPeriod;
    }

    /**
     * Same null-chain walk; null means no fetch policy was stored, and the DTO field then stays
     * null.
     */
    private FetchPolicyType recordingRequestDeserializedAdditionalDataFetchPolicy(RecordingRequest recordingRequest) {
        if ( recordingRequest == null ) {
            return null;
        }
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        FetchPolicyType fetchPolicy = deserializedAdditionalData.getFetchPolicy();
        if ( fetchPolicy == null ) {
            return null;
        }
        return fetchPolicy;
    }

    /**
     * Unlike the other helpers, this one must return a primitive, so every missing link yields
     * false.
     */
    private boolean recordingRequestDeserializedAdditionalDataUpdateChannelsWithPassword(RecordingRequest recordingRequest) {
        if ( recordingRequest == null ) {
            return false;
        }
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return false;
        }
        boolean updateChannelsWithPassword = deserializedAdditionalData.isUpdateChannelsWithPassword();
        return updateChannelsWithPassword;
    }
}
