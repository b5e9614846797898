/*
 * Builds a new RecordingConfiguration from an update request and returns null when the request is
 * null. Scalar and flag settings are copied straight across. The message, partner and run-step
 * filter sets are copied into fresh HashSets. A null set in the request stays null in the
 * configuration.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.UpdateRecordingConfigurationRequest;
import com.garravan.irt.common.model.IntegrationObject;

import java.util.HashSet;
import java.util.Set;

public class RecordingConfigurationStructMapperImpl implements RecordingConfigurationStructMapper {

    @Override
    public IntegrationObject.RecordingConfiguration updateRecordingConfigurationRequestToRecordingConfiguration(UpdateRecordingConfigurationRequest updateRecordingConfigurationRequest) {
        if ( updateRecordingConfigurationRequest == null ) {
            return null;
        }

        IntegrationObject.RecordingConfiguration recordingConfiguration = new IntegrationObject.RecordingConfiguration();

        Set<String> set = updateRecordingConfigurationRequest.getMessageFilter();
        if ( set != null ) {
            // The new HashSet separates the result's membership from the request's set: adding or
            // removing strings on one does not affect the other. Iteration order follows HashSet
            // hashing, not the source set's order.
            recordingConfiguration.setMessageFilter( new HashSet<String>( set ) );
        }
        else {
            recordingConfiguration.setMessageFilter( null );
        }
        // Partner filter gets the same null-preserving copy as the message filter above.
        Set<String> set1 = updateRecordingConfigurationRequest.getPartnerFilter();
        if ( set1 != null ) {
            recordingConfiguration.setPartnerFilter( new HashSet<String>( set1 ) );
        }
        else {
            recordingConfiguration.setPartnerFilter( null );
        }
        // From here on, values are assigned as returned by the request getters, with no copying or
        // conversion.
        recordingConfiguration.setMessageCount( updateRecordingConfigurationRequest.getMessageCount() );
        recordingConfiguration.setEnablePerMessageAndPartnerCombinationStrategy( updateRecordingConfigurationRequest.isEnablePerMessageAndPartnerCombinationStrategy() );
        recordingConfiguration.setRecordingPeriod( updateRecordingConfigurationRequest.getRecordingPeriod() );
        recordingConfiguration.setMessageExpression( updateRecordingConfigurationRequest.getMessageExpression() );
        recordingConfiguration.setPartnerExpression( updateRecordingConfigurationRequest.getPartnerExpression() );
        recordingConfiguration.setOrderExpressions( updateRecordingConfigurationRequest.getOrderExpressions() );
        recordingConfiguration.setUseAlphaNumericOrderNumber( updateRecordingConfigurationRequest.isUseAlphaNumericOrderNumber() );
        recordingConfiguration.setDontCalculateOrderNumberForSingleEntry( updateRecordingConfigurationRequest.isDontCalculateOrderNumberForSingleEntry() );
        recordingConfiguration.setSplitterModeEnabled( updateRecordingConfigurationRequest.isSplitterModeEnabled() );
        recordingConfiguration.setSplitterId( updateRecordingConfigurationRequest.getSplitterId() );
        recordingConfiguration.setSplitterModeSide( updateRecordingConfigurationRequest.getSplitterModeSide() );
        recordingConfiguration.setRecord3rdStageMessage( updateRecordingConfigurationRequest.isRecord3rdStageMessage() );
        recordingConfiguration.setRecordAdapterPayloadsIfPossible( updateRecordingConfigurationRequest.isRecordAdapterPayloadsIfPossible() );
        recordingConfiguration.setDownloadMplAttachments( updateRecordingConfigurationRequest.isDownloadMplAttachments() );
        recordingConfiguration.setRunStepsSelectionStrategy( updateRecordingConfigurationRequest.getRunStepsSelectionStrategy() );
        // Run-step filter uses the same copy rule, so a run-step selection with a null filter set
        // keeps a null filter.
        Set<String> set2 = updateRecordingConfigurationRequest.getRunStepsFilter();
        if ( set2 != null ) {
            recordingConfiguration.setRunStepsFilter( new HashSet<String>( set2 ) );
        }
        else {
            recordingConfiguration.setRunStepsFilter( null );
        }
        recordingConfiguration.setUseOnlyFinishingRunSteps( updateRecordingConfigurationRequest.isUseOnlyFinishingRunSteps() );
        recordingConfiguration.setRecordIFlowChain( updateRecordingConfigurationRequest.isRecordIFlowChain() );

        return recordingConfiguration;
    }
}
