/*
 * Carries the outcome of fetching one page of message processing logs: a success flag and, when
 * the fetch succeeded, the logs that came back.
 */
package com.garravan.irt.cpimessagestatistics.domain;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;

import java.util.List;

public class MplRetrievalExecutionResult {

    /**
     * Defaults to false. MplRetrievalExecutor sets it to true only after the client call returns.
     */
    private boolean retrievedMplsWithoutErrors;
    /**
     * Stays null when the fetch failed, so check the flag before reading this list.
     */
    private List<MessageProcessingLog> messageProcessingLogs;

    public boolean isRetrievedMplsWithoutErrors() {
        return retrievedMplsWithoutErrors;
    }

    public List<MessageProcessingLog> getMessageProcessingLogs() {
        return messageProcessingLogs;
    }

    public void setRetrievedMplsWithoutErrors(boolean retrievedMplsWithoutErrors) {
        this.retrievedMplsWithoutErrors = retrievedMplsWithoutErrors;
    }

    public void setMessageProcessingLogs(List<MessageProcessingLog> messageProcessingLogs) {
        this.messageProcessingLogs = messageProcessingLogs;
    }
}
