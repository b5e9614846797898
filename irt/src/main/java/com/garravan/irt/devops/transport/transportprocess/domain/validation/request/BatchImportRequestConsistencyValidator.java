/*
 * Checks that a batch import request names transports that can be imported together, throwing
 * IllegalArgumentException on the first rule that fails. The request validates itself first. Its
 * transport ids are then loaded in one search scoped to the request's organization, and the three
 * checks run over that single result list. Nothing is written; a request that passes simply
 * returns.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.request;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class BatchImportRequestConsistencyValidator {

    private static final Logger log = LoggerFactory.getLogger(BatchImportRequestConsistencyValidator.class);

    private final TransportDao transportDao;

    public void requireThatBatchImportRequestIsConsistent(BatchImportRequest request) {
        log.debug("Validating consistency of batch import request {}", request);

        // Runs the request's own validation before any database access, so a malformed request
        // fails without a query.
        request.validate();
        // The search is limited to the request's organization, so an id belonging to another
        // organization is not returned and fails the next check as not found.
        List<Transport> transportsFoundByIds = transportDao.searchByCriteria(
            TransportSearchCriteria.builder(request.getOrganizationId()).transportIds(request.getTransportIds()).build(),
            request.isUseBatchSqlSession()
        );
        // The found-check comes first so the landscape and batch checks work on the complete set
        // of requested transports.
        requireThatAllRequestedTransportsAreFound(request, transportsFoundByIds);
        requireThatAllTransportsBelongToTheSameLandscape(transportsFoundByIds);
        requireThatAllTransportsDontHaveBatchIdInitialized(transportsFoundByIds);

        log.debug("Consistency validation of batch import request is done");
    }

    private void requireThatAllRequestedTransportsAreFound(BatchImportRequest request, List<Transport> transportsFoundByIds) {
        // The set difference gives the requested ids with no matching entity; duplicate ids in the
        // request collapse in the HashSet. For example, requested {A, B, C} and found {A, C} leave
        // {B}, and the message ends with "B".
        Set<String> diffBetweenFoundAndRequestedTransportIds = SetUtils.difference(
            new HashSet<>(request.getTransportIds()),
            transportsFoundByIds.stream().map(AbstractEntity::getId).collect(Collectors.toSet())
        );
        if (!diffBetweenFoundAndRequestedTransportIds.isEmpty()) {
            throw new IllegalArgumentException(
                String.format("Some transports from request were not found by ids: %s", String.join(", ", diffBetweenFoundAndRequestedTransportIds))
            );
        }
    }

    private void requireThatAllTransportsBelongToTheSameLandscape(List<Transport> transportsFoundByIds) {
        Set<String> landscapeIds = Utils.getValuesSet(transportsFoundByIds, Transport::getLandscapeId);
        // An empty list gives zero landscapes and a single landscape gives one, so both pass; only
        // two or more distinct ids fail, and their count goes into the message.
        if (landscapeIds.size() > 1) {
            throw new IllegalArgumentException(
                String.format(
                    "Batch import of transports is only possible for transports with the same landscape. " +
                        "But this selection has %d different landscapes", landscapeIds.size()
                )
            );
        }
    }

    private void requireThatAllTransportsDontHaveBatchIdInitialized(List<Transport> transportsFoundByIds) {
        // StringUtils.isNotBlank treats null, empty and whitespace-only batch ids as unset, so
        // only a transport with real text in batchId blocks the batch.
        boolean noneTransportsHaveBatchId = transportsFoundByIds.stream().noneMatch(transport -> StringUtils.isNotBlank(transport.getBatchId()));
        if (!noneTransportsHaveBatchId) {
            throw new IllegalArgumentException(
                "Batch import of transports by transport ids is not possible because at least one transport " +
                    "has been already executed in batch. Execute batch import by batchId instead"
            );
        }
    }

}
