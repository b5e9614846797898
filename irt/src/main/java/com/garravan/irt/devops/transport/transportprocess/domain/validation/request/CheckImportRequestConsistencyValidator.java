/*
 * Checks that a check import request refers to existing transports that all sit on PI landscapes
 * with external transport management, throwing IllegalArgumentException otherwise. The request
 * validates itself, its ids are loaded in one organization-scoped search, and two checks then run
 * over that list in order. A passing request returns without side effects.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.request;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CheckImportRequestConsistencyValidator {

    private static final Logger log = LoggerFactory.getLogger(CheckImportRequestConsistencyValidator.class);

    private final TransportDao transportDao;

    public void requireThatCheckImportRequestIsConsistent(CheckImportRequest request) {
        log.debug("Validating consistency of check import request {}", request);

        // The request's own validation runs before the database is queried.
        request.validate();
        List<Transport> transportsFoundByIds = transportDao.searchByCriteria(
            TransportSearchCriteria.builder(request.getOrganizationId()).transportIds(request.getTransportIds()).build(),
            request.isUseBatchSqlSession()
        );
        // This check must pass before the platform check, because that check only sees transports
        // that were found.
        requireThatAllRequestedTransportsAreFound(request.getTransportIds(), transportsFoundByIds);
        requireThatAllTransportsArePiFileTransportsAndLandscapeHasExternalTransportManagement(transportsFoundByIds);

        log.debug("Consistency validation of check import request is done");
    }

    private void requireThatAllRequestedTransportsAreFound(List<String> transportIdsInRequest, List<Transport> transportsFoundByIds) {
        // Requested ids minus found ids; for example, requested {X, Y} and found {X} reject the
        // request naming "Y". Repeated ids in the request count once.
        Set<String> diffBetweenFoundAndRequestedTransportIds = SetUtils.difference(
            new HashSet<>(transportIdsInRequest),
            transportsFoundByIds.stream().map(AbstractEntity::getId).collect(Collectors.toSet())
        );
        if (!diffBetweenFoundAndRequestedTransportIds.isEmpty()) {
            throw new IllegalArgumentException(
                String.format("Some transports from request were not found by ids: %s", String.join(", ", diffBetweenFoundAndRequestedTransportIds))
            );
        }
    }

    private void requireThatAllTransportsArePiFileTransportsAndLandscapeHasExternalTransportManagement(List<Transport> transportsFoundByIds) {
        // A transport fails if its landscape is not on the PI platform, or if it is on PI but uses
        // integrated transport management. Only PI with external management passes. All failing
        // transports are collected, so the message lists each offender by technical transport id,
        // not by entity id.
        List<String> technicalTransportIdsThatDonNotMatchCriteria = transportsFoundByIds
            .stream()
            .filter(transport -> !transport.getLandscape().getPlatform().isPi() || transport.getLandscape().isUseIntegratedTransportManagement())
            .map(Transport::getTechnicalTransportId)
            .collect(Collectors.toList());
        if (!technicalTransportIdsThatDonNotMatchCriteria.isEmpty()) {
            throw new IllegalArgumentException(
                String.format(
                    "Some transports from request aren't related to PI landscape with external transport management: %s",
                    String.join(", ", technicalTransportIdsThatDonNotMatchCriteria)
                )
            );
        }
    }

}
