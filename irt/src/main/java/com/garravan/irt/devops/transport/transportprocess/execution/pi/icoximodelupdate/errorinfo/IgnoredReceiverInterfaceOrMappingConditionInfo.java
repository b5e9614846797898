/*
 * Turns a directory log entry saying that a receiver interface or mapping condition will be
 * ignored into a typed error record. The static isLogMessageItemMessageMatchesRegex tests the
 * message text against the pattern. create repeats that test, then pulls out the condition, the
 * object's name and namespace, the receiver party and component, and an optional operation, and
 * fills the Lombok builder. Any failure while parsing comes out as IllegalArgumentException that
 * carries the original message text.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.LogMessageItem;
import com.garravan.integration.directory.dto.LogMessageMessageHeader;
import com.garravan.integration.directory.dto.MessageHeaderID;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
@EqualsAndHashCode
public class IgnoredReceiverInterfaceOrMappingConditionInfo extends WsErrorInfo {

    /**
     * Both String.matches and Matcher.matches require the whole text to match. Group 1 is the
     * condition, group 2 is the object as "name|namespace", group 3 is its kind, group 4 is the
     * receiver as "party|component" and group 5 is the operation. The atomic group ends the text
     * either right after the receiver or at " and operation " plus one non-space token, so group 5
     * is null when there is no operation part.
     */
    private static final String CONDITION_WILL_BE_IGNORED_LOG_ENTRY_MESSAGE_REGEX = "Condition (.*?) will be ignored because (.*?) is the only (receiver interface|mapping) for receiver (.*?)(?>$| and operation (\\S*))";

    /**
     * Null when the message names no operation; empty when nothing follows "and operation ".
     */
    private final String operation;
    private final String condition;
    private final CommunicationComponentID receiver;
    private final DesignObjectID receiverInterfaceOrMapping;
    /**
     * True when group 3 was "receiver interface", false when it was "mapping".
     */
    private final boolean isRelatedObjectInterface;

    public static IgnoredReceiverInterfaceOrMappingConditionInfo create(LogMessageMessageHeader logMessageMessageHeader) {
        // A mismatch is rejected here, before any parsing starts.
        if (!isLogMessageItemMessageMatchesRegex(logMessageMessageHeader.getLogMessageItem())) {
            throw new IllegalArgumentException("Input logMessageItem doesn't match required regex: " + CONDITION_WILL_BE_IGNORED_LOG_ENTRY_MESSAGE_REGEX);
        }

        // Everything after validation sits in this try, so an out-of-range token index and the
        // IllegalStateException below are both rethrown by the catch as IllegalArgumentException.
        try {
            Pattern compiledRegex = Pattern.compile(CONDITION_WILL_BE_IGNORED_LOG_ENTRY_MESSAGE_REGEX);
            Matcher matcher = compiledRegex.matcher(logMessageMessageHeader.getLogMessageItem().getMessage().getValue());
            if (!matcher.matches()) {
                throw new IllegalStateException("Unexpected state reached during logMessageItem message parsing: message doesn't match regex but it was already validated before");
            }

            // Example: "Condition C1 will be ignored because IfA|ns1 is the only receiver
            // interface for receiver |BC_X and operation op1" gives condition "C1", name "IfA",
            // namespace "ns1", isInterface true, an empty party, component "BC_X" and operation
            // "op1".
            String conditionAsString = matcher.group(1).trim();
            // splitPreserveAllTokens keeps empty tokens, so "IfA|" gives two tokens, "IfA" and an
            // empty one. Text with no "|" gives a single token, and reading index 1 then throws.
            String[] interfaceOrMappingAsString = StringUtils.splitPreserveAllTokens(matcher.group(2).trim(), "|");
            boolean isInterface = "receiver interface".equals(matcher.group(3));
            // The receiver splits the same way, so "|BC_X" yields an empty party at index 0.
            String[] receiverAsString = StringUtils.splitPreserveAllTokens(matcher.group(4).trim(), "|");
            String operation = matcher.group(5);

            // The software component version is set to null because the message does not carry
            // one.
            return IgnoredReceiverInterfaceOrMappingConditionInfo.builder()
                .icoMessageHeaderId(logMessageMessageHeader.getMessageHeader())
                .errorMessage(logMessageMessageHeader.getLogMessageItem().getMessage().getValue())
                .receiver(CommunicationComponentID.builder().partyID(StringUtils.defaultIfBlank(receiverAsString[0].trim(), "")).componentID(receiverAsString[1].trim()).build())
                .receiverInterfaceOrMapping(
                    DesignObjectID.builder()
                        .name(interfaceOrMappingAsString[0].trim())
                        .namespace(interfaceOrMappingAsString[1].trim())
                        .softwareComponentVersionID(null).build()
                )
                .isRelatedObjectInterface(isInterface)
                .operation(operation)
                .condition(conditionAsString)
                .build();
        } catch (Exception ex) {
            // The original exception is kept as the cause.
            throw new IllegalArgumentException(String.format("Couldn't parse log message item '%s': %s", logMessageMessageHeader.getLogMessageItem().getMessage().getValue(), ex.getMessage()), ex);
        }
    }

    /**
     * Checks for null at each level and returns false instead of throwing when the item, message
     * or value is missing. WsErrorInfo uses this check to decide whether to build this type.
     */
    public static boolean isLogMessageItemMessageMatchesRegex(LogMessageItem logMessageItem) {
        return logMessageItem != null
            && logMessageItem.getMessage() != null
            && logMessageItem.getMessage().getValue() != null
            && logMessageItem.getMessage().getValue().matches(CONDITION_WILL_BE_IGNORED_LOG_ENTRY_MESSAGE_REGEX);
    }

    /**
     * Lombok generates builder() from this constructor, and create uses that builder.
     */
    @Builder
    public IgnoredReceiverInterfaceOrMappingConditionInfo(MessageHeaderID icoMessageHeaderId,
                                                          String errorMessage,
                                                          String operation,
                                                          String condition,
                                                          CommunicationComponentID receiver,
                                                          DesignObjectID receiverInterfaceOrMapping,
                                                          boolean isRelatedObjectInterface) {
        super(icoMessageHeaderId, errorMessage);
        this.operation = operation;
        this.condition = condition;
        this.receiver = receiver;
        this.receiverInterfaceOrMapping = receiverInterfaceOrMapping;
        this.isRelatedObjectInterface = isRelatedObjectInterface;
    }

    @Override
    public WsErrorType getType() {
        return WsErrorType.IGNORED_RECEIVER_INTERFACE_OR_MAPPING_CONDITION;
    }

    /**
     * Returns an empty string when the operation is null or blank.
     */
    public String getOperationOrEmptyString() {
        return StringUtils.defaultIfBlank(operation, "");
    }

}
