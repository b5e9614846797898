/*
 * Converts recording settings in both directions between the public v1 REST form,
 * RecordingConfigurationV1, and the internal IntegrationObject.RecordingConfiguration. Each method
 * returns null for null input. Otherwise it builds a fresh target and copies the properties field
 * by field. The three string sets are copied into new HashSet instances, so source and target
 * never share a collection. Strings, the enum and the primitive flags are assigned directly. The
 * two directions differ only in how a null recordingPeriod is handled.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("Duplicates")
public class RecordingConfigurationStructMapperV1Impl implements RecordingConfigurationStructMapperV1 {

    /**
     * Maps an incoming API payload to the internal model. A null argument yields null rather than
     * an empty configuration, so callers must handle a missing configuration themselves.
     */
    @Override
    public IntegrationObject.RecordingConfiguration recordingConfigurationV1ToRecordingConfiguration(RecordingConfigurationV1 recordingConfiguration) {
        if ( recordingConfiguration == null ) {
            return null;
        }

        IntegrationObject.RecordingConfiguration recordingConfiguration1 = new IntegrationObject.RecordingConfiguration();

        Set<String> set = recordingConfiguration.getMessageFilter();
        if ( set != null ) {
            // Copying into a new HashSet detaches the model from the DTO's set, so later edits to
            // either set do not reach the other. It also drops any sort order: a SortedSet holding
            // [a, b] arrives as an unordered set with the same two elements.
            recordingConfiguration1.setMessageFilter( new HashSet<String>( set ) );
        } else {
            // A null filter is passed on as null, not as an empty set, so "absent" and "empty"
            // stay distinct after mapping.
            recordingConfiguration1.setMessageFilter( null );
        }
        Set<String> set1 = recordingConfiguration.getPartnerFilter();
        if ( set1 != null ) {
            recordingConfiguration1.setPartnerFilter( new HashSet<String>( set1 ) );
        } else {
            recordingConfiguration1.setPartnerFilter( null );
        }
        recordingConfiguration1.setMessageCount( recordingConfiguration.getMessageCount() );
        recordingConfiguration1.setEnablePerMessageAndPartnerCombinationStrategy( recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy() );
        // recordingPeriod is assigned only when present. A null leaves whatever value a new
        // RecordingConfiguration starts with, unlike the reverse mapping, which copies null
        // through.
        if ( recordingConfiguration.getRecordingPeriod() != null ) {
            recordingConfiguration1.setRecordingPeriod( recordingConfiguration.getRecordingPeriod() );
        }
        // The expression strings and, below, the run-step strategy enum are assigned as is, with
        // no copy made.
        recordingConfiguration1.setMessageExpression( recordingConfiguration.getMessageExpression() );
        recordingConfiguration1.setPartnerExpression( recordingConfiguration.getPartnerExpression() );
        recordingConfiguration1.setOrderExpressions( recordingConfiguration.getOrderExpressions() );
        recordingConfiguration1.setUseAlphaNumericOrderNumber( recordingConfiguration.isUseAlphaNumericOrderNumber() );
        recordingConfiguration1.setDontCalculateOrderNumberForSingleEntry( recordingConfiguration.isDontCalculateOrderNumberForSingleEntry() );
        recordingConfiguration1.setRecord3rdStageMessage( recordingConfiguration.isRecord3rdStageMessage() );
        recordingConfiguration1.setRecordAdapterPayloadsIfPossible( recordingConfiguration.isRecordAdapterPayloadsIfPossible() );
        recordingConfiguration1.setDownloadMplAttachments( recordingConfiguration.isDownloadMplAttachments() );
        recordingConfiguration1.setRunStepsSelectionStrategy( recordingConfiguration.getRunStepsSelectionStrategy() );
        Set<String> set2 = recordingConfiguration.getRunStepsFilter();
        if ( set2 != null ) {
            recordingConfiguration1.setRunStepsFilter( new HashSet<String>( set2 ) );
        } else {
            recordingConfiguration1.setRunStepsFilter( null );
        }
        recordingConfiguration1.setUseOnlyFinishingRunSteps( recordingConfiguration.isUseOnlyFinishingRunSteps() );
        recordingConfiguration1.setRecordIFlowChain( recordingConfiguration.isRecordIFlowChain() );

        return recordingConfiguration1;
    }

    /**
     * Builds the API form from the internal model. Null in gives null out, and a non-null model
     * always produces a fully populated new DTO.
     */
    @Override
    public RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        if ( recordingConfiguration == null ) {
            return null;
        }

        RecordingConfigurationV1 recordingConfigurationV1 = new RecordingConfigurationV1();

        Set<String> set = recordingConfiguration.getMessageFilter();
        if ( set != null ) {
            recordingConfigurationV1.setMessageFilter( new HashSet<String>( set ) );
        } else {
            recordingConfigurationV1.setMessageFilter( null );
        }
        Set<String> set1 = recordingConfiguration.getPartnerFilter();
        if ( set1 != null ) {
            recordingConfigurationV1.setPartnerFilter( new HashSet<String>( set1 ) );
        } else {
            recordingConfigurationV1.setPartnerFilter( null );
        }
        // The sets are copied before the scalar fields here, but the order has no effect, since
        // each RecordingConfigurationV1 setter writes only its own field.
        Set<String> set2 = recordingConfiguration.getRunStepsFilter();
        if ( set2 != null ) {
            recordingConfigurationV1.setRunStepsFilter( new HashSet<String>( set2 ) );
        } else {
            recordingConfigurationV1.setRunStepsFilter( null );
        }
        recordingConfigurationV1.setMessageCount( recordingConfiguration.getMessageCount() );
        recordingConfigurationV1.setEnablePerMessageAndPartnerCombinationStrategy( recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy() );
        // Copied even when null, so a model without a period gives a DTO whose Integer
        // recordingPeriod is null.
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
}
