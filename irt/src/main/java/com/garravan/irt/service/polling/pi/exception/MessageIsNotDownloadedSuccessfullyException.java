/*
 * Unchecked exception that also carries the MessagePollingResult of the download that failed. The
 * polling service catches it, marks the entry FAILED and appends that result to the entry.
 */
package com.garravan.irt.service.polling.pi.exception;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import lombok.Getter;

@Getter
public class MessageIsNotDownloadedSuccessfullyException extends RuntimeException {

    private final MessagePollingResult messagePollingResult;

    public MessageIsNotDownloadedSuccessfullyException(String message, MessagePollingResult messagePollingResult) {
        super(message);
        this.messagePollingResult = messagePollingResult;
    }
}
