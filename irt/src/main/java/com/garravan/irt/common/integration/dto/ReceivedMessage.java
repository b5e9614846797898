/*
 * Common view of an incoming message: handlers read its ids and stage, and can hand back the id of
 * the entity they inserted through the setter. The nested Type tells the kinds of received
 * messages apart.
 */
package com.garravan.irt.common.integration.dto;

import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

public interface ReceivedMessage {

    String getRecordingRequestId();

    String getTestRunId();

    String getGroupId();

    String getInboundMessageId();

    MessageProcessingStage getStage();

    void setIrtInsertedEntityId(String irtInsertedEntityId);

    enum Type {
        RECORDED_MESSAGE,
        TESTING_RESULT,
        BASELINE_TESTCASE_TESTING_RESULT;

        /**
         * Only two of the three values can come from here: a recording request with a test run id
         * gives BASELINE_TESTCASE_TESTING_RESULT, and one without gives RECORDED_MESSAGE.
         * TESTING_RESULT is never returned, and a null request throws IllegalArgumentException.
         */
        public static Type resolveType(RecordingRequest recordingRequest) {
            if (recordingRequest == null) {
                throw new IllegalArgumentException("Recording request must be not null");
            }
            return recordingRequest.getTestRunId() != null ? Type.BASELINE_TESTCASE_TESTING_RESULT : Type.RECORDED_MESSAGE;
        }
    }

}
