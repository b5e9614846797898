/*
 * Works out the order number of a recorded message. A caller first finds, across a list of
 * messages, the group ids that hold exactly one outbound message. It then calls one of the
 * calculateOrderNumber overloads with a flag telling whether the message's group is one of them.
 * Each overload reads the order expressions, the alphanumeric switch and the single-entry switch
 * from the settings it gets. It then either returns the fixed order number "1" or passes the
 * payload and the old order number to DocumentHelper.fetchOrderNumberFromPayload. The payload is
 * read through a callback only on that second path.
 */
package com.garravan.irt.common.util;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderNumberHelper {

    /**
     * Get list of groupIds which have exactly one outbound message.
     *
     * @param messages messages
     * @return list of all groupIds having one outbound message.
     */
    public static List<String> getGroupIdsHavingOneOutboundMessage(List<Message> messages) {

        List<String> groupIdsHavingOneOutboundMessage = new ArrayList<>();

        // Only outbound messages are counted. A null group id becomes its own key, since HashMap
        // allows it.
        Map<String, Integer> groupIdToNumberOfOutboundMessages = new HashMap<>();

        for (Message message : messages) {

            if (Direction.OUTBOUND.equals(message.getDirection())) {

                Integer numberOfOutboundMessagesInTheGroup = groupIdToNumberOfOutboundMessages.getOrDefault(message.getGroupId(), 0);

                groupIdToNumberOfOutboundMessages.put(message.getGroupId(), numberOfOutboundMessagesInTheGroup + 1);
            }
        }

        // The result follows HashMap iteration order, not message order. Example: outbound
        // messages in groups A, A, B and only inbound ones in C give [B]. C never got a count, and
        // A has two.
        for (Map.Entry<String, Integer> entry : groupIdToNumberOfOutboundMessages.entrySet()) {
            if (entry.getValue() == 1) {
                groupIdsHavingOneOutboundMessage.add(entry.getKey());
            }
        }

        return groupIdsHavingOneOutboundMessage;
    }

    /**
     * Calculate order number for specified message.
     *
     * @param message                                 message.
     * @param comparisonSettings                      comparison settings.
     * @param recordingConfiguration                  recording configuration.
     * @param forciblyUseOnlyAlphanumericOrderNumbers if true, use alphanumeric order number even if it's not specified in configuration.
     * @param getPayloadCallback                      callback which will read message payload.
     * @return order number.
     */
    public static String calculateOrderNumber(
        Message message,
        ComparisonSettings comparisonSettings,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        boolean forciblyUseOnlyAlphanumericOrderNumbers,
        boolean groupHasOnlyOneOutboundMessage,
        GetPayloadCallback<byte[]> getPayloadCallback
    ) {

        // Without any settings there is no data to calculate order number, so the existing one is kept.
        if (comparisonSettings == null && recordingConfiguration == null) {
            return message.getOrderNumber();
        }

        // Comparison settings take precedence when both are given. The else branch can dereference
        // recordingConfiguration because the check above returned when both were null.
        String orderExpressions = comparisonSettings != null
            ? comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData().getOrderExpressions()
            : recordingConfiguration.getOrderExpressions();
        boolean useAlphaNumericOrderNumber = comparisonSettings != null
            ? comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData().isUseAlphaNumericOrderNumber()
            : recordingConfiguration.isUseAlphaNumericOrderNumber();

        boolean dontCalculateOrderNumberForSingleEntry = comparisonSettings != null
            ? comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData().isDontCalculateOrderNumberForSingleEntry()
            : recordingConfiguration.isDontCalculateOrderNumberForSingleEntry();

        // The shortcut applies only to outbound messages when the switch is on. Inbound messages
        // always fall through to payload evaluation.
        if (Direction.OUTBOUND.equals(message.getDirection()) && dontCalculateOrderNumberForSingleEntry && groupHasOnlyOneOutboundMessage) {
            return "1";
        }

        // Alphanumeric order numbers are used if either the caller forces them or the settings ask
        // for them.
        return DocumentHelper.fetchOrderNumberFromPayload(
            getPayloadCallback.apply(),
            message.getMessageType(),
            orderExpressions,
            message.getOrderNumber(),
            forciblyUseOnlyAlphanumericOrderNumbers || useAlphaNumericOrderNumber
        );
    }

    /**
     * Variant driven by a test configuration. A null configuration means no order expressions are
     * passed, the shortcut is off, and alphanumeric numbers are used only when forced.
     */
    public static String calculateOrderNumber(
        IntegrationObject.TestConfiguration usedTestConfiguration,
        FileType messageType,
        String oldOrderNumber,
        boolean forciblyUseOnlyAlphanumericOrderNumbers,
        boolean groupHasOnlyOneOutboundMessage,
        GetPayloadCallback<byte[]> getPayloadCallback
    ) {
        // Unlike the overload above, this one does not look at the message direction. The caller's
        // group flag alone decides.
        if (usedTestConfiguration != null
            && usedTestConfiguration.isDontCalculateOrderNumberForSingleEntry()
            && groupHasOnlyOneOutboundMessage) {
            return "1";
        }

        return DocumentHelper.fetchOrderNumberFromPayload(
            getPayloadCallback.apply(),
            messageType,
            usedTestConfiguration != null ? usedTestConfiguration.getOrderExpressions() : null,
            oldOrderNumber,
            forciblyUseOnlyAlphanumericOrderNumbers || (usedTestConfiguration != null && usedTestConfiguration.isUseAlphaNumericOrderNumber())
        );
    }

    /**
     * Supplies the message payload.
     *
     * @param <T> type of object to return.
     */
    public interface GetPayloadCallback<T> {

        /**
         * Called at most once per calculation, and only when the order number is read from the
         * payload.
         */
        T apply();
    }
}
