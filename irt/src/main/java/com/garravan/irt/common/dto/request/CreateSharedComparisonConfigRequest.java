/*
 * Request holder for a shared comparison configuration: the platform and title, the messages,
 * partners, test cases or integration objects to run, and the comparison strategy. Its expression
 * strings and boolean switches tune how expected and actual messages are matched and compared. The
 * list getters replace a null field with a stored empty list and return that same list, so callers
 * can add to it directly. The Set field and all other fields use plain Lombok accessors and keep
 * whatever value was set, null included.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@Getter
@Setter
@ToString
public class CreateSharedComparisonConfigRequest {

    private Platform platform;
    private String title;
    private List<String> messages;
    private List<String> partners;

    private List<String> testCaseIds;
    private List<String> integrationObjectIds;

    /**
     * May be left null; nothing in this class supplies a default strategy.
     */
    private CompareType comparisonStrategyType;

    private String ediFunctionalGroupCorrelationKey;
    private String ediMessageCorrelationKey;
    private String itemIgnoreExpressions;
    private String messagePropertiesIgnoreExpressions;
    private String orderExpressions;
    private String collectionItemIdentificationExpressions;
    /**
     * Like every boolean switch here, this is false unless set, so each optional behaviour is off
     * by default.
     */
    private boolean useExpectedMessageEncodingDuringComparison;
    private boolean useAlphaNumericOrderNumber;
    private boolean dontCalculateOrderNumberForSingleEntry;
    private boolean ignoreXmlAttributes;
    private boolean trimWhitespacesInXmlBeforeComparison;
    private boolean testWithMockData;
    private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
    private RunStepsSelectionStrategy runStepsSelectionStrategy;
    /**
     * Unlike the lists, this Set has no custom getter, so it stays null unless a caller sets it.
     */
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps;
    private boolean testIFlowChain;
    private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
    private boolean validateReceiverIntegration;

    /**
     * Lombok keeps this hand-written getter; a null list becomes a stored empty list, so later
     * calls return the same instance.
     */
    public List<String> getMessages() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    public List<String> getPartners() {
        if (partners == null) {
            partners = new ArrayList<>();
        }
        return partners;
    }

    public List<String> getTestCaseIds() {
        if (testCaseIds == null) {
            testCaseIds = new ArrayList<>();
        }
        return testCaseIds;
    }

    /**
     * If the field holds a list that was set earlier, it is returned as it is; a new list is made
     * only when the field is null.
     */
    public List<String> getIntegrationObjectIds() {
        if (integrationObjectIds == null) {
            integrationObjectIds = new ArrayList<>();
        }
        return integrationObjectIds;
    }

    /**
     * Follows the same rule as the other list getters, so properties added to the returned list
     * stay in the request.
     */
    public List<DynamicProperty> getAdditionalMessagePropertiesToSendWithTestMessage() {
        if (additionalMessagePropertiesToSendWithTestMessage == null) {
            additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        }
        return additionalMessagePropertiesToSendWithTestMessage;
    }
}
