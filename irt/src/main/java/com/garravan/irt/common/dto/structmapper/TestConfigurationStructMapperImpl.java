/*
 * Turns an update test configuration request into a new IntegrationObject.TestConfiguration by
 * copying every request field onto the new object. Most values are assigned exactly as the
 * request's getters return them. The list of extra message properties and the run steps filter set
 * are copied into new collections. Null stays null for both of those collections rather than
 * becoming an empty one. A null request gives a null configuration, and nothing is shared between
 * calls apart from those directly assigned values.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.UpdateTestConfigurationRequest;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestConfigurationStructMapperImpl implements TestConfigurationStructMapper {

    @Override
    public IntegrationObject.TestConfiguration updateTestConfigurationRequestToTestConfiguration(UpdateTestConfigurationRequest updateTestConfigurationRequest) {
        // A null request gives null, so callers must not assume a configuration object comes back.
        if ( updateTestConfigurationRequest == null ) {
            return null;
        }

        IntegrationObject.TestConfiguration testConfiguration = new IntegrationObject.TestConfiguration();

        // The expression values and the aggregation settings below are passed on as the getters
        // return them. Unlike the two collections copied further down, they are not wrapped in new
        // containers by this method.
        testConfiguration.setItemIgnoreExpressions( updateTestConfigurationRequest.getItemIgnoreExpressions() );
        testConfiguration.setMessagePropertiesIgnoreExpressions( updateTestConfigurationRequest.getMessagePropertiesIgnoreExpressions() );
        testConfiguration.setOrderExpressions( updateTestConfigurationRequest.getOrderExpressions() );
        testConfiguration.setUseExpectedMessageEncodingDuringComparison( updateTestConfigurationRequest.isUseExpectedMessageEncodingDuringComparison() );
        testConfiguration.setUseAlphaNumericOrderNumber( updateTestConfigurationRequest.isUseAlphaNumericOrderNumber() );
        testConfiguration.setDontCalculateOrderNumberForSingleEntry( updateTestConfigurationRequest.isDontCalculateOrderNumberForSingleEntry() );
        testConfiguration.setComparisonStrategyType( updateTestConfigurationRequest.getComparisonStrategyType() );
        testConfiguration.setEdiFunctionalGroupCorrelationKey( updateTestConfigurationRequest.getEdiFunctionalGroupCorrelationKey() );
        testConfiguration.setEdiMessageCorrelationKey( updateTestConfigurationRequest.getEdiMessageCorrelationKey() );
        testConfiguration.setResultNotificationDelay( updateTestConfigurationRequest.getResultNotificationDelay() );
        testConfiguration.setIgnoreXmlAttributes( updateTestConfigurationRequest.isIgnoreXmlAttributes() );
        testConfiguration.setTrimWhitespacesInXmlBeforeComparison( updateTestConfigurationRequest.isTrimWhitespacesInXmlBeforeComparison() );
        testConfiguration.setRunOnSenderScenario( updateTestConfigurationRequest.isRunOnSenderScenario() );
        testConfiguration.setSenderScenarioId( updateTestConfigurationRequest.getSenderScenarioId() );
        testConfiguration.setCaptionLabelOfMessageEntryToLookupTestIdentifiers( updateTestConfigurationRequest.getCaptionLabelOfMessageEntryToLookupTestIdentifiers() );
        testConfiguration.setTestWithMockData( updateTestConfigurationRequest.isTestWithMockData() );
        testConfiguration.setTestWithOrWithoutModulesAutomatically( updateTestConfigurationRequest.isTestWithOrWithoutModulesAutomatically() );
        testConfiguration.setTestWithAgentSenderModules( updateTestConfigurationRequest.isTestWithAgentSenderModules() );
        testConfiguration.setTestWithTransmissionNumberModule( updateTestConfigurationRequest.isTestWithTransmissionNumberModule() );
        testConfiguration.setStopMessageWhenProcessingIsFinished( updateTestConfigurationRequest.isStopMessageWhenProcessingIsFinished() );
        testConfiguration.setTest3rdStageMessageInBaselineTestCases( updateTestConfigurationRequest.isTest3rdStageMessageInBaselineTestCases() );
        testConfiguration.setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending( updateTestConfigurationRequest.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() );
        testConfiguration.setAggregationSettings( updateTestConfigurationRequest.getAggregationSettings() );
        // The list is copied into a new ArrayList, so adding to or removing from the request's
        // list later does not change the configuration. The DynamicProperty elements themselves
        // are the same objects in both lists.
        List<DynamicProperty> list = updateTestConfigurationRequest.getAdditionalMessagePropertiesToSendWithTestMessage();
        if ( list != null ) {
            testConfiguration.setAdditionalMessagePropertiesToSendWithTestMessage( new ArrayList<DynamicProperty>( list ) );
        }
        else {
            // A missing list stays null rather than becoming empty, so code reading the
            // configuration must handle null.
            testConfiguration.setAdditionalMessagePropertiesToSendWithTestMessage( null );
        }
        testConfiguration.setValidateReceiverIntegration( updateTestConfigurationRequest.isValidateReceiverIntegration() );
        testConfiguration.setRunStepsSelectionStrategy( updateTestConfigurationRequest.getRunStepsSelectionStrategy() );
        // The filter is copied into a new HashSet, which drops any iteration order the request's
        // set had, for example one kept in insertion order.
        Set<String> set = updateTestConfigurationRequest.getRunStepsFilter();
        if ( set != null ) {
            testConfiguration.setRunStepsFilter( new HashSet<String>( set ) );
        }
        else {
            // A null filter stays null, which is different from an empty set of run steps.
            testConfiguration.setRunStepsFilter( null );
        }
        testConfiguration.setUseOnlyFinishingRunSteps( updateTestConfigurationRequest.isUseOnlyFinishingRunSteps() );
        // Boolean settings come from the request's is-prefixed getters, so the value the request
        // holds is the value the configuration gets.
        testConfiguration.setTestIFlowChain( updateTestConfigurationRequest.isTestIFlowChain() );

        return testConfiguration;
    }
}
