/*
 * Represents the log entry reporting that the assigned sender and receiver channels are not
 * configured for the same Adapter Engine. It holds only the message header id and text stored in
 * WsErrorInfo. Its check and create methods follow the same pattern as the ignored-condition type.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo;

import com.garravan.integration.directory.dto.LogMessageItem;
import com.garravan.integration.directory.dto.LogMessageMessageHeader;
import com.garravan.integration.directory.dto.MessageHeaderID;

import lombok.EqualsAndHashCode;

/**
 * With callSuper set, equals and hashCode use the inherited header id and message, which are this
 * type's only state.
 */
@EqualsAndHashCode(callSuper = true)
public class InconsistentAdapterEngineInfo extends WsErrorInfo {

    /**
     * The message must begin with this exact prefix, and the trailing .* accepts any text after
     * it. Because . does not match line terminators by default, a message with a line break after
     * the prefix fails.
     */
    private static final String INCONSISTENT_ADAPTER_ENGINE_LOG_ENTRY_MESSAGE_REGEX = "Assigned sender and receiver channels are not configured for the same Adapter Engine.*";

    public static InconsistentAdapterEngineInfo create(LogMessageMessageHeader logMessageMessageHeader) {
        if (!isLogMessageItemMessageMatchesRegex(logMessageMessageHeader.getLogMessageItem())) {
            throw new IllegalArgumentException("Input logMessageItem doesn't match required regex: " + INCONSISTENT_ADAPTER_ENGINE_LOG_ENTRY_MESSAGE_REGEX);
        }

        return new InconsistentAdapterEngineInfo(
            logMessageMessageHeader.getMessageHeader(), logMessageMessageHeader.getLogMessageItem().getMessage().getValue()
        );
    }

    /**
     * Returns false, without throwing, when the item, message or value is null.
     */
    public static boolean isLogMessageItemMessageMatchesRegex(LogMessageItem logMessageItem) {
        return logMessageItem != null
            && logMessageItem.getMessage() != null
            && logMessageItem.getMessage().getValue() != null
            && logMessageItem.getMessage().getValue().matches(INCONSISTENT_ADAPTER_ENGINE_LOG_ENTRY_MESSAGE_REGEX);
    }

    public InconsistentAdapterEngineInfo(MessageHeaderID icoMessageHeaderId, String errorMessage) {
        super(icoMessageHeaderId, errorMessage);
    }

    @Override
    public WsErrorType getType() {
        return WsErrorType.INCONSISTENT_ADAPTER_ENGINE;
    }
}
