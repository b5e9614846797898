/*
 * Decides whether the request's creator may start the transport: it returns silently when allowed
 * and throws ApplicationException otherwise. Two bypasses are tested first: a PI file-transport
 * check-import process with the skip flag set, and a replication process created by the "SYSTEM"
 * technical id. Only then is the landscape's restrict-execution setting read. With the setting off
 * everyone passes; with it on, the creator's technical id must be in the landscape's executor
 * list.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransportPermissionsValidator {

    private static final Logger log = LoggerFactory.getLogger(TransportPermissionsValidator.class);

    /**
     * Serves both imports and rollbacks; the rollback flag only changes the wording of the error.
     */
    public void requireThatUserAllowedToDoTransport(StartTransportProcessRequest startTransportProcessRequest) {
        // Both conditions are needed: a skip flag on any other process type is ignored and the
        // normal checks run.
        if (
            startTransportProcessRequest.getTransportProcessType().isPiFileTransportsCheckImport()
                && startTransportProcessRequest.isSkipPermissionsCheck()
        ) {
            // Logged at info level so that each skipped check leaves a record naming the
            // requesting user.
            log.info(
                "Start transport process request for transport {} (landscape: {}) has a flag enabled to skip permissions check. Validation will be skipped. " +
                    "Transport has been requested by user {} ({}). Current transport is PI File transport managed on PI system, so," +
                    " current transport process request can be executed from synchronization process on behalf system user.",
                startTransportProcessRequest.getTransport().getTechnicalTransportId(),
                startTransportProcessRequest.getTransport().getLandscape().getName(),
                startTransportProcessRequest.getCreatorUserName(),
                startTransportProcessRequest.getCreatorUserTechnicalId()
            );
            return;
        }
        // Needs a non-blank replication id and the exact, case-sensitive "SYSTEM" id. A
        // replication request from any other user still goes through the restriction check.
        if (
            StringUtils.isNotBlank(startTransportProcessRequest.getReplicationProcessId())
                && "SYSTEM".equals(startTransportProcessRequest.getCreatorUserTechnicalId())
        ) {
            return;
        }
        Landscape landscape = startTransportProcessRequest.getTransport().getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // The executor list is read only when restriction is on, and in that case it must not be
        // null. Membership uses exact string equality on the creator's technical id.
        if (landscape.getDeserializedAdditionalData().isRestrictExecution()
            && !landscape.getDeserializedAdditionalData().getTransportExecutorEmails().contains(
            startTransportProcessRequest.getCreatorUserTechnicalId())
        ) {
            throw new ApplicationException(
                String.format(
                    "User %s (%s) is not allowed to start %s in scope of landscape %s, " +
                        "landscape item: %s",
                    startTransportProcessRequest.getCreatorUserTechnicalId(),
                    startTransportProcessRequest.getCreatorUserName(),
                    startTransportProcessRequest.isRollback() ? "rollback" : "import",
                    landscape.getName(),
                    targetLandscapeItem.getLandscapeItemDefinition()
                )
            );
        }
    }
}
