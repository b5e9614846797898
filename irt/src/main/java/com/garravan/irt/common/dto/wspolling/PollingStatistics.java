/*
 * Keeps running counters for a polling run. One counter tracks message entries processed, and the
 * rest track message outcomes by MessagePollingStatus. Callers feed each status into the matching
 * update method, and the counters only ever grow. All counters start at zero, and Lombok exposes
 * them through getters, setters and toString.
 */
package com.garravan.irt.common.dto.wspolling;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class PollingStatistics implements Serializable {

    private int countOfAllProcessedMessageEntries = 0;
    private int countOfSuccessfullyPolledMessages = 0;
    private int countOfFailedMessages = 0;
    private int countOfCanceledMessages = 0;
    private int countOfMessagesWithEmptyPayload = 0;
    private int countOfMessagesWhichPayloadWasNotLoadedSuccessfully = 0;
    private int countOfMessagesWhichAlreadyExist = 0;

    /**
     * Adds one to the counter that matches the status and ignores a null status. DOWNLOADED,
     * NO_NEED_TO_DOWNLOAD and NOT_READY_FOR_DOWNLOAD reach the default branch, so none of them is
     * counted anywhere.
     */
    public void updateCounterByMessagePollingStatus(MessagePollingStatus messagePollingStatus) {
        if (messagePollingStatus == null) {
            return;
        }
        switch (messagePollingStatus) {
            case SUCCESSFUL:
                countOfSuccessfullyPolledMessages++;
                break;
            case FAILED:
                countOfFailedMessages++;
                break;
            case CANCELED:
                countOfCanceledMessages++;
                break;
            case PAYLOAD_NOT_FOUND:
                countOfMessagesWithEmptyPayload++;
                break;
            case CANT_GET_PAYLOAD:
                countOfMessagesWhichPayloadWasNotLoadedSuccessfully++;
                break;
            case MESSAGE_ALREADY_EXISTS:
                countOfMessagesWhichAlreadyExist++;
                break;
            default:
                //do nothing
                break;
        }
    }

    /**
     * The value of the status is never inspected. Any non-null status adds one to the
     * processed-entries total.
     */
    public void updateCounterByMessageEntryPollingRequestStatus(MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        if (messageEntryPollingRequestStatus == null) {
            return;
        }
        countOfAllProcessedMessageEntries++;
    }
}
