/*
 * Decides whether the creator of a start-transport-process request may run it, and throws
 * ApplicationException if not. Requests of the PI file transports check import type that ask to
 * skip the permissions check pass with only a log entry. All other requests go through the
 * landscape's restricted-execution check.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TransportPermissionsValidator {

    /**
     * Returning normally means the request is allowed; the only refusal signal is the thrown
     * exception.
     */
    public void requireThatUserAllowedToDoTransport(StartTransportProcessRequest startTransportProcessRequest) {
        // Both conditions must hold, so a skip flag on any other process type is ignored and the
        // normal check runs.
        if (startTransportProcessRequest.getTransportProcessType().isPiFileTransportsCheckImport() && startTransportProcessRequest.isSkipPermissionsCheck()) {
            log.info(
                "Start transport process request for transport {} (landscape: {}) has a flag enabled to skip permissions check. Validation will be skipped. Transport has been " +
                    "requested by user {} ({}). Current transport is PI File transport managed on PI system, so, current transport process request can be executed from synchronization process on " +
                    "behalf system user.",
                startTransportProcessRequest.getTransport().getTechnicalTransportId(),
                startTransportProcessRequest.getTransport().getLandscape().getName(),
                startTransportProcessRequest.getCreatorUserName(),
                startTransportProcessRequest.getCreatorUserTechnicalId()
            );
            return;
        }
        Landscape landscape = startTransportProcessRequest.getTransport().getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // Only restricted landscapes are checked, so an unrestricted landscape admits any user.
        // The creator's technical id must appear in the executor email list.
        if (landscape.getDeserializedAdditionalData().isRestrictExecution() && !landscape.getDeserializedAdditionalData().getTransportExecutorEmails().contains(
            startTransportProcessRequest.getCreatorUserTechnicalId()
        )) {
            // The message says rollback or import according to the request's rollback flag.
            throw new ApplicationException(String.format(
                "User %s (%s) is not allowed to start %s in scope of landscape %s, landscape item: %s",
                startTransportProcessRequest.getCreatorUserTechnicalId(),
                startTransportProcessRequest.getCreatorUserName(),
                startTransportProcessRequest.isRollback() ? "rollback" : "import",
                landscape.getName(),
                targetLandscapeItem.getLandscapeItemDefinition()
            ));
        }
    }
}
