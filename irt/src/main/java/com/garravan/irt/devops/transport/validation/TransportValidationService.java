/*
 * Validates a transport and persists the outcome. A transport is loaded by id or passed in,
 * optionally checked against its landscape's approval rule and status, then run through the
 * validator. Afterwards every item and the transport itself are written back through the DAO with
 * the caller's batch flag, and the transport's valid flag mirrors the validator's result.
 */
package com.garravan.irt.devops.transport.validation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportSearchService;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TransportValidationService {

    private static final Logger LOG = LoggerFactory.getLogger(TransportValidationService.class);

    private final TransportDao transportDao;
    private final TransportSearchService transportSearchService;
    private final TransportValidator transportValidator;

    /**
     * Loads the transport with its links and always applies the status check before validating.
     */
    public boolean validateTransport(String id, String organizationId, boolean batchMode) {
        LOG.debug("#validateTransport(String id, String organizationId): {}, {}, {}", id, organizationId, batchMode);

        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);
        return validateTransport(transport, true, batchMode);
    }

    /**
     * Items and transport are persisted whether validation passes or fails; the returned boolean
     * is the same value stored on the transport.
     */
    public boolean validateTransport(Transport transport, boolean checkIfItIsPossibleToPerformValidation, boolean batchMode) {
        LOG.debug("#validateTransport(Transport transport, boolean batchMode): {}, {}", transport, batchMode);
        if (checkIfItIsPossibleToPerformValidation) {
            validateIfItIsPossibleToPerformOperation(transport, "'Validate Transport'");
        }

        TransportValidationResult validationResult = transportValidator.validateTransport(transport);

        for (TransportItem transportItem : transport.getTransportItems()) {
            // Runs before the item update, so whatever this serialization produces is part of that
            // write.
            transportItem.serializeAdditionalData();
            transportDao.updateTransportItem(transportItem, batchMode);
        }

        transport.setValid(validationResult.isValid());
        transportDao.update(transport, batchMode);

        return validationResult.isValid();
    }

    /**
     * Throws ApplicationException unless the status fits the landscape's approval setting; the
     * landscape must be non-null. With && binding tighter than ||, approval required with status
     * IN_PROGRESS fails the first branch and throws, while approval not required with IN_PROGRESS
     * passes both.
     */
    public void validateIfItIsPossibleToPerformOperation(Transport transport, String operationName) {
        Landscape landscape = transport.getLandscape();
        if (
            !Arrays.asList(TransportStatus.CREATED, TransportStatus.WAITING_FOR_APPROVAL).contains(transport.getStatus()) && landscape.isRequireTransportApproval()
                ||
            !TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && !landscape.isRequireTransportApproval()
        ) {
            throw new ApplicationException(String.format(
                "%s operation available:\n" +
                    "1. If Transport requires approval and its status is CREATED or WAITING_FOR_APPROVAL.\n" +
                    "2. If Transport doesn't require approval and its status is IN_PROGRESS.\n" +
                    "But Transport %s %s approval and has status %s.",
                operationName, transport.getTechnicalTransportId(), landscape.isRequireTransportApproval() ? "requires" : "doesn't require", transport.getStatus())
            );
        }
    }


}
