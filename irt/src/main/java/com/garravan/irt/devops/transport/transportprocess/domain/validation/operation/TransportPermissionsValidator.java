/*
 * Decides whether the creator of a transport start request may run it, either returning silently
 * or throwing an ApplicationException. There is one bypass: a request whose process type has the
 * PI file transport check import flag and which also asks to skip the permissions check is only
 * logged and allowed. Otherwise the reviewers of the target landscape item and of the landscape
 * are pooled, and the creator is blocked only when approval is required and the landscape limits
 * imports to reviewers.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransportPermissionsValidator {

    private static final Logger log = LoggerFactory.getLogger(TransportPermissionsValidator.class);

    public void requireThatUserAllowedToDoTransport(StartTransportProcessRequest startTransportProcessRequest) {
        // Both flags must hold for the bypass; skipPermissionsCheck on any other process type is
        // ignored and the normal check runs.
        if (
            startTransportProcessRequest.getTransportProcessType().isPiFileTransportsCheckImport()
                && startTransportProcessRequest.isSkipPermissionsCheck()
        ) {
            log.info(
                "Start transport process request for transport {} (landscape: {}) has a flag enabled to skip permissions check. Validation will be skipped. "
                    + "Transport has been requested by user {} ({}). Current transport is PI File transport managed on PI system, so, current transport process request can "
                    + "be executed from synchronization process on behalf system user.",
                startTransportProcessRequest.getTransport().getTechnicalTransportId(),
                startTransportProcessRequest.getTransport().getLandscape().getName(),
                startTransportProcessRequest.getCreatorUserName(),
                startTransportProcessRequest.getCreatorUserTechnicalId()
            );
            return;
        }
        Landscape landscape = startTransportProcessRequest.getTransport().getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // The item-level reviewer list is extended in place with the landscape-level reviewers, so
        // the membership test below covers both sources.
        List<String> reviewerEmails = targetLandscapeItem.getDeserializedAdditionalData().getReviewerEmails();
        reviewerEmails.addAll(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());

        // Approval is required if either the landscape item or the whole landscape asks for it;
        // when neither does, the method returns without checking reviewers.
        boolean isRequireApproval = targetLandscapeItem.isRequireApproval() || landscape.isRequireTransportApproval();
        if (isRequireApproval) {
            // The creator's technical id is looked up in the merged reviewer list. The request is
            // rejected only if the creator is not listed and the landscape allows only reviewers
            // to import. For example, item approval false, landscape approval true, creator "u1"
            // absent from the list and that flag true leads to the exception.
            if (
                !reviewerEmails.contains(startTransportProcessRequest.getCreatorUserTechnicalId())
                    && landscape.getDeserializedAdditionalData().isOnlyReviewersCanImportObjects()
            ) {
                // The message says "rollback" or "import" depending on the request, so the same
                // check covers both directions.
                throw new ApplicationException(
                    String.format(
                        "User %s (%s) is not allowed to start %s in scope of landscape %s, landscape item: %s",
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
}
