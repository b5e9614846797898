/*
 * Base type for the typed error records parsed from directory log entries. It holds the message
 * header id and raw message text that every subtype passes up through the constructor.
 * parseAndCreateIfNeeds is the entry point that picks which subtype to build.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo;

import com.garravan.integration.directory.dto.LogMessageMessageHeader;
import com.garravan.integration.directory.dto.MessageHeaderID;

import java.util.Optional;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public abstract class WsErrorInfo {

    /**
     * Tries the ignored-condition pattern first and the adapter engine pattern second, and the
     * first match wins. The two patterns begin with different fixed text, so at most one can
     * match. Returns empty when neither matches, including when the item is null.
     */
    public static Optional<WsErrorInfo> parseAndCreateIfNeeds(LogMessageMessageHeader logMessageMessageHeader) {
        if (IgnoredReceiverInterfaceOrMappingConditionInfo.isLogMessageItemMessageMatchesRegex(logMessageMessageHeader.getLogMessageItem())) {
            return Optional.of(IgnoredReceiverInterfaceOrMappingConditionInfo.create(logMessageMessageHeader));
        }

        if (InconsistentAdapterEngineInfo.isLogMessageItemMessageMatchesRegex(logMessageMessageHeader.getLogMessageItem())) {
            return Optional.of(InconsistentAdapterEngineInfo.create(logMessageMessageHeader));
        }

        return Optional.empty();
    }

    /**
     * Each subtype returns its own fixed WsErrorType constant.
     */
    public abstract WsErrorType getType();

    private final MessageHeaderID icoMessageHeaderId;
    private final String errorMessage;

    public WsErrorInfo(final MessageHeaderID icoMessageHeaderId, final String errorMessage) {
        this.icoMessageHeaderId = icoMessageHeaderId;
        this.errorMessage = errorMessage;
    }

    public MessageHeaderID getIcoMessageHeaderId() {
        return icoMessageHeaderId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
