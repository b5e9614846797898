/*
 * Holds the settings a client supplies to change a test configuration, covering how messages are
 * compared, how test messages are sent and which run steps are used. Lombok generates the getters,
 * setters and toString. Field initializers set the defaults, such as AUTO comparison and
 * whitespace trimming turned on.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Set;

@Getter
@Setter
@ToString
public class UpdateTestConfigurationRequest {

    private String itemIgnoreExpressions;
    private String messagePropertiesIgnoreExpressions;
    private String orderExpressions;
    private String collectionItemIdentificationExpressions;
    private boolean useExpectedMessageEncodingDuringComparison = false;
    private boolean useAlphaNumericOrderNumber;
    private boolean dontCalculateOrderNumberForSingleEntry = false;
    /**
     * Defaults to AUTO, so the comparison strategy is null only if a caller explicitly sets it to
     * null.
     */
    private CompareType comparisonStrategyType = CompareType.AUTO;

    private String ediFunctionalGroupCorrelationKey;
    private String ediMessageCorrelationKey;

    /**
     * This is an int with no initializer, so it is 0 when never set.
     */
    private int resultNotificationDelay;

    private boolean ignoreXmlAttributes = false;
    /**
     * Most flags here default to false, but this one and testWithOrWithoutModulesAutomatically
     * default to true.
     */
    private boolean trimWhitespacesInXmlBeforeComparison = true;
    private boolean runOnSenderScenario = false;
    private String senderScenarioId;

    private String captionLabelOfMessageEntryToLookupTestIdentifiers;

    private boolean testWithMockData = false;
    private boolean testWithOrWithoutModulesAutomatically = true;
    private boolean testWithAgentSenderModules = false;
    private boolean testWithTransmissionNumberModule = false;

    private boolean stopMessageWhenProcessingIsFinished = false;

    private boolean test3rdStageMessageInBaselineTestCases = false;
    private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = false;
    private boolean validateReceiverIntegration = false;

    private IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings;

    private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;

    private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps = false;
    private boolean testIFlowChain = false;
}
