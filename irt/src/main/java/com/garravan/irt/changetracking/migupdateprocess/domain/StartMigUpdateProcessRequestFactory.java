/*
 * Turns a MigUpdateRequest into a StartMigUpdateProcessRequest in two steps. First it looks up the
 * tracked object by name, agent and organization. It then copies the caller's fields and adds that
 * object's displayed name and a fresh random requestId.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;
import com.garravan.irt.common.model.TrackedObject;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class StartMigUpdateProcessRequestFactory {

    private final TrackedObjectRetriever trackedObjectRetriever;

    public StartMigUpdateProcessRequest create(MigUpdateRequest migUpdateRequest) {
        log.debug("#create: migUpdateRequest={}", migUpdateRequest);
        // Throws ApplicationException when no matching object exists, so no request is built for a
        // missing object. On success trackedObject is never null.
        TrackedObject trackedObject = trackedObjectRetriever.findOneByCriteriaIfExists(
            migUpdateRequest.getObjectName(),
            migUpdateRequest.getAgentId(),
            migUpdateRequest.getOrganizationId(),
            migUpdateRequest.isUseBatchSqlSession()
        );

        var startTransportProcessRequest = StartMigUpdateProcessRequest
            .builder()
            .requestId(UUID.randomUUID().toString())
            .objectName(migUpdateRequest.getObjectName())
            .organizationId(migUpdateRequest.getOrganizationId())
            .currentUserName(migUpdateRequest.getCurrentUserName())
            .currentUserTechnicalId(migUpdateRequest.getCurrentUserTechnicalId())
            .displayedName(trackedObject.getDisplayedName())
            .agentId(migUpdateRequest.getAgentId())
            .build();

        log.trace("Created StartTransportProcessRequest: {}", startTransportProcessRequest);
        return startTransportProcessRequest;
    }
}
