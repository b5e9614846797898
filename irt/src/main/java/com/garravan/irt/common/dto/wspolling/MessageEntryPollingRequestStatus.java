/*
 * Status values for a MessageEntryPollingRequest. The shown code sets COMPLETED, PROCESSED_EARLIER
 * and SKIPPED and forwards the chosen value to the owning child polling request.
 */
package com.garravan.irt.common.dto.wspolling;

public enum MessageEntryPollingRequestStatus {
    NOT_DISTRIBUTED,

    DISTRIBUTED_TO_RECORDING_REQUEST,
    DISTRIBUTED_TO_TEST_RUN,

    NOT_SUITABLE_FOR_RECORDING_REQUESTS,
    NOT_SUITABLE_FOR_TEST_RUNS,
    NOT_SUITABLE_FOR_THIS_TEST_RUN,

    IN_PROGRESS,

    FAILED,
    SOME_PAYLOADS_NOT_LOADED,
    PROCESSED_EARLIER,
    COMPLETED,
    ATTACHED,
    SKIPPED
}
