/*
 * Turns a public approval decision on a transport into a status update and passes it to
 * TransportStatusTransitionService. processApprovalAsynchronously wraps processApproval for
 * Spring's async executor and only logs failures. processApproval copies the comment and landscape
 * item id and maps the operation to a target status. It then calls the transition service with
 * batch mode off. A false result from that service becomes an ApplicationException.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.request.UpdateTransportStatusRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ProcessApprovalRequestV1;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TransportApprovalService {

    private final TransportStatusTransitionService transportStatusTransitionService;

    /**
     * Spring runs this on its async executor only when it is called through the bean proxy. No
     * caller waits for the result, so every exception, including the validation failure from
     * processApproval, ends here as a log entry and is not rethrown.
     */
    @Async
    public void processApprovalAsynchronously(
        String transportId,
        ProcessApprovalRequestV1 approvalRequest,
        String organizationId,
        String currentUserEmail,
        String currentUserName
    ) {
        try {
            processApproval(
                transportId,
                approvalRequest,
                organizationId,
                currentUserEmail,
                currentUserName
            );
        } catch (Exception ex) {
            log.error("Error occurred during async approval processing: " + ex.getMessage(), ex);
        }
    }

    public void processApproval(
        String transportId,
        ProcessApprovalRequestV1 approvalRequest,
        String organizationId,
        String currentUserEmail,
        String currentUserName
    ) {
        log.debug("#processApproval: transportId={}, approvalRequest={}, organizationId={}, currentUserEmail={}, currentUserName={}",
            transportId, approvalRequest, organizationId, currentUserEmail, currentUserName);
        boolean batchMode = false;
        UpdateTransportStatusRequest updateTransportStatusRequest = mapApprovalRequestToUpdateTransportStatusRequest(approvalRequest);
        // The transition service reports validation problems by returning false rather than
        // throwing, so the result must be checked below.
        boolean processedSuccessfully = transportStatusTransitionService.updateTransportStatus(
            transportId,
            updateTransportStatusRequest,
            organizationId,
            currentUserEmail,
            currentUserName,
            batchMode
        );
        if (!processedSuccessfully) {
            throw new ApplicationException("Couldn't process transport approval due to validation errors");
        }
    }

    /**
     * Builds a new request rather than reusing the incoming DTO. Fields not set here stay at their
     * defaults.
     */
    private UpdateTransportStatusRequest mapApprovalRequestToUpdateTransportStatusRequest(ProcessApprovalRequestV1 approvalRequest) {
        UpdateTransportStatusRequest updateTransportStatusRequest = new UpdateTransportStatusRequest();
        updateTransportStatusRequest.setReviewerComment(approvalRequest.getComment());
        updateTransportStatusRequest.setLandscapeItemId(approvalRequest.getLandscapeItemId());
        updateTransportStatusRequest.setTransportStatus(mapApprovalOperationToTransportStatus(approvalRequest));
        return updateTransportStatusRequest;
    }

    /**
     * APPROVED moves the transport to IN_PROGRESS. DECLINED moves it to DECLINED. SOFTLY_DECLINED
     * sends it back to CREATED instead of closing it. Any other constant throws
     * IllegalArgumentException. A null operation fails in the switch itself, before default is
     * reached.
     */
    private TransportStatus mapApprovalOperationToTransportStatus(ProcessApprovalRequestV1 approvalRequest) {
        TransportStatus transportStatus;
        switch (approvalRequest.getOperation()) {
            case APPROVED:
                transportStatus = TransportStatus.IN_PROGRESS;
                break;
            case DECLINED:
                transportStatus = TransportStatus.DECLINED;
                break;
            case SOFTLY_DECLINED:
                transportStatus = TransportStatus.CREATED;
                break;
            default:
                throw new IllegalArgumentException("Unexpected approval operation: " + approvalRequest.getOperation());
        }
        return transportStatus;
    }
}
