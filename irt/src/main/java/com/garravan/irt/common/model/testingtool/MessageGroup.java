/*
 * Sorts messages that share one group id into inbound and outbound lists and records the group id
 * and aggregator flag of the first inbound message. Every factory overload gathers its arguments
 * into one list and passes it to createFromMessagesOfSameGroup, which validates the list before
 * splitting it. createFromMessagesOfMultipleGroups passes getGroupId as the key function to
 * Utils.buildMultiValueMapFromList and builds one group from each resulting value list. Instances
 * keep the lists they are given, and the getters return those same lists.
 */
package com.garravan.irt.common.model.testingtool;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.util.Validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a logical group of messages reflecting received scenario inputs and scenario execution result
 *
 */
public class MessageGroup implements Serializable {

    /**
     * Holds messages whose direction is INBOUND, in input order; when built by the factories, the
     * first one supplies groupId and aggregationCase.
     */
    private final List<Message> inboundMessages;
    /**
     * Holds every message whose direction is not INBOUND, including one whose direction is null.
     */
    private final List<Message> outboundMessages;
    private final String groupId;
    private final boolean aggregationCase;

    /**
     * Arrays.asList gives a fixed two-element list; each message's direction, not its argument
     * position, decides which list it lands in.
     */
    public static MessageGroup create(Message inboundMessage, Message outboundMessage) {
        return createFromMessagesOfSameGroup(Arrays.asList(inboundMessage, outboundMessage));
    }

    /**
     * The inbound message is added first, so if its direction is INBOUND it becomes the first
     * inbound message and supplies the group id and flag.
     */
    public static MessageGroup create(Message inboundMessage, List<Message> outboundMessages) {
        List<Message> messages = new ArrayList<>();
        messages.add(inboundMessage);
        messages.addAll(outboundMessages);
        return createFromMessagesOfSameGroup(messages);
    }

    /**
     * Copies the caller's list before appending, so the list passed in is not modified.
     */
    public static MessageGroup create(List<Message> inboundMessages, Message outboundMessage) {
        List<Message> messages = new ArrayList<>(inboundMessages);
        messages.add(outboundMessage);
        return createFromMessagesOfSameGroup(messages);
    }

    /**
     * Validation runs first, so the get(0) calls below always find at least one inbound message;
     * list order inside each side follows input order.
     */
    public static MessageGroup createFromMessagesOfSameGroup(List<Message> messagesOfSameGroup) {
        validateMessagesOfSameGroup(messagesOfSameGroup);

        List<Message> inboundMessages = new ArrayList<>();
        List<Message> outboundMessages = new ArrayList<>();

        messagesOfSameGroup.forEach(message -> {
            if (message.getDirection() == Direction.INBOUND) {
                inboundMessages.add(message);
            } else {
                outboundMessages.add(message);
            }
        });
        // Validation has made all group ids equal, but only the first inbound message's aggregator
        // flag is read; the flags of the other messages are ignored.
        return new MessageGroup(
                inboundMessages,
                outboundMessages,
                inboundMessages.get(0).getGroupId(),
                inboundMessages.get(0).isTestWithAggregator()
        );
    }

    /**
     * Each value list goes through the same validation, so one list without an inbound message
     * fails the whole call.
     */
    public static List<MessageGroup> createFromMessagesOfMultipleGroups(List<Message> messages) {
        return Utils.buildMultiValueMapFromList(messages, Message::getGroupId, Message::getSelf)
                .values()
                .stream()
                .map(MessageGroup::createFromMessagesOfSameGroup)
                .collect(Collectors.toList());
    }

    /**
     * Registers all four checks and reports them together at the end. For example, ids "g1" and
     * "g2" fail the same-id check, and two outbound "g1" messages fail the inbound-count check.
     */
    private static void validateMessagesOfSameGroup(List<Message> messagesOfSameGroup) {
        long countOfInboundMessages = messagesOfSameGroup.stream().filter(message -> message.getDirection() == Direction.INBOUND).count();
        Validator.argsValidator()
                .requireCollectionIsNotEmpty(
                        messagesOfSameGroup,
                        "Input messages must be not empty to create a message group"
                )
                .requireAllElementsInCollectionMatchCriteria(
                        messagesOfSameGroup,
                        message -> StringUtils.isNotBlank(message.getGroupId()),
                        "All messages must have not empty group id"
                )
                .requireConditionIsMet(
                        () -> messagesOfSameGroup.stream().map(Message::getGroupId).distinct().count() == 1,
                        "Messages must have the same group id"
                )
                .requireConditionIsMet(
                        () -> countOfInboundMessages > 0,
                        "Messages must have at least one inbound message in group"
                )
                .throwIfAtLeastOneErrorRegistered();
    }

    /**
     * Builds a new list, inbound messages first and then outbound, so changing it leaves the
     * group's lists intact, although the message objects are shared.
     */
    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<>(getInboundMessages());
        messages.addAll(getOutboundMessages());
        return messages;
    }

    /**
     * If the inbound list is empty, which the constructor permits, get(0) throws
     * IndexOutOfBoundsException.
     */
    public Message getInboundMessage() {
        return inboundMessages.get(0);
    }

    /**
     * Stores the arguments as given, with no copying or validation; only the factories enforce the
     * group rules.
     */
    public MessageGroup(final List<Message> inboundMessages, final List<Message> outboundMessages, final String groupId, final boolean aggregationCase) {
        this.inboundMessages = inboundMessages;
        this.outboundMessages = outboundMessages;
        this.groupId = groupId;
        this.aggregationCase = aggregationCase;
    }

    /**
     * @return list of inbound messages of group
     */
    public List<Message> getInboundMessages() {
        // Returns the stored list itself, so a caller's changes to it change this group.
        return this.inboundMessages;
    }

    /**
     * @return list of outbound messages of group
     */
    public List<Message> getOutboundMessages() {
        return this.outboundMessages;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public boolean isAggregationCase() {
        return this.aggregationCase;
    }
}
