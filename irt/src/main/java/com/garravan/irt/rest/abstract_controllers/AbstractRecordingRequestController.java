/*
 * Base class for recording-request controllers whose helpers create and stop recording requests in
 * the caller's organization. Creation returns a pair of id lists from RecordingRequestService and
 * wraps them into a RecordingRequestCreationResponseV1; stopping forwards a list of ids.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationResponseV1;
import com.garravan.irt.service.RecordingRequestService;
import com.garravan.irt.service.UserService;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractRecordingRequestController {

    protected final RecordingRequestService recordingRequestService;

    protected final UserService userService;

    public RecordingRequestCreationResponseV1 doCreateRecordingRequests(RecordingRequestCreationRequestV1 recordingRequestCreationRequest) {
        // The organization id is resolved from the current user, so requests are always created in
        // the caller's organization.
        Pair<List<String>, List<String>> pair = recordingRequestService.createRecordingRequests(recordingRequestCreationRequest, userService.retrieveOrganizationId());
        // The left list becomes the first constructor argument and the right list the second;
        // swapping them would mislabel the ids in the response.
        return new RecordingRequestCreationResponseV1(pair.getLeft(), pair.getRight());
    }

    public void doStopRecordingRequests(List<String> recordingRequestIds) {
        // The ids are passed as given, together with the caller's organization.
        recordingRequestService.stopRecording(recordingRequestIds, userService.retrieveOrganizationId());
    }

    public AbstractRecordingRequestController(
            final RecordingRequestService recordingRequestService,
            final UserService userService
    ) {
        this.recordingRequestService = recordingRequestService;
        this.userService = userService;
    }
}
