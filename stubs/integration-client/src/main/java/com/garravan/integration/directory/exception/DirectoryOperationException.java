// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.exception;

import com.garravan.integration.directory.dto.LogMessageCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * A call to the Integration Directory (or another PI web service) failed. Carries the messages
 * the service logged, where it sent any.
 */
public class DirectoryOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<String> messageLog = new ArrayList<>();
    private LogMessageCollection logMessageCollection;

    public DirectoryOperationException(String message) {
        super(message);
    }

    public DirectoryOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DirectoryOperationException(String message, List<String> messageLog, LogMessageCollection logMessageCollection) {
        super(message);
        if (messageLog != null) {
            this.messageLog.addAll(messageLog);
        }
        this.logMessageCollection = logMessageCollection;
    }

    public List<String> getMessageLog() {
        return messageLog;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }
}
