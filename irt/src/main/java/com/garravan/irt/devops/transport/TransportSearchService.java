/*
 * Looks up transports for an organization and fills in their related data for display. A single
 * transport is fetched by id or technical id. Its tickets, sibling transports sharing its group or
 * batch, its landscape cut down to one level of neighbours, and its items are then loaded onto
 * that same object, in order. On PRO landscapes, a CTS root loads and initializes its child
 * transports in place of its own items, while CTS children and some file transports are checked
 * against their tracked objects. The filtered listing turns a request into a filter, maps user
 * technical ids to names, and returns the matching transports with a separately queried count.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.dto.request.TransportFilterRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TransportShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.rest.response.GetTransportsByFilterResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransportSearchService {

    private static final Logger log = LoggerFactory.getLogger(TransportSearchService.class);

    private final TransportDao transportDao;

    private final TicketModelInitializationService ticketModelInitializationService;

    private final UserServiceFacade userService;

    private final LandscapeSearchService landscapeSearchService;

    private final TransportModelInitializationService transportModelInitializationService;

    /**
     * The DAO accepts either identifier. A null result becomes ObjectNotFoundException naming the
     * searched value, so callers never get null back.
     */
    public Transport findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(String idOrTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = transportDao.getTransportByIdOrTechnicalId(idOrTechnicalId, organizationId, batchMode);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Cannot find Transport by %s", idOrTechnicalId));
        }
        return transport;
    }

    /**
     * Gets Transport with linked Ticket and Tracked Objects
     * @return Current Transport with tickets and tracked Objects.
     */
    public Transport getTransportByIdWithLinks(String id, String organizationId) {
        log.debug("#getTransportByIdWithLinks(String id, String organizationId): {}, {}", id, organizationId);
        return getTransportByIdWithLinks(id, organizationId, false);
    }

    /**
     * Gets Transport with linked Ticket and Tracked Objects
     * @return Current Transport with tickets and tracked Objects.
     */
    public Transport getTransportByIdWithLinks(String id, String organizationId, boolean completingTransport) {
        log.debug("#getTransportByIdWithLinks(String id, String organizationId, boolean completingTransport): {}, {}, {}",
            id, organizationId, completingTransport);
        boolean batchMode = false;
        // The lookup here always runs with batch mode off. A missing transport ends the call with
        // ObjectNotFoundException before any enrichment starts.
        Transport transport = findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(id, organizationId, false);

        // Tickets must be initialized first, because the testing-run step below and the CTS child
        // loop both read them. The child loop copies this same ticket list onto every child.
        transportModelInitializationService.initTickets(transport);
        if (CollectionUtils.isNotEmpty(transport.getTickets())) {
            ticketModelInitializationService.initLastTestingTemplateRun(transport.getTickets(), false);
        }

        if (transport.getGroupId() != null) {
            TransportSearchCriteria transportsWithTheSameGroupIdSearchCriteria = new TransportSearchCriteria(organizationId);
            transportsWithTheSameGroupIdSearchCriteria.setGroupId(transport.getGroupId());
            List<Transport> transportsWithTheSameGroupId = transportDao.searchByCriteria(transportsWithTheSameGroupIdSearchCriteria);
            // The group search matches on group id alone, so its result includes this transport
            // too. Filtering by id removes it and leaves only the other members of the group.
            CollectionUtils.filter(transportsWithTheSameGroupId, candidateTransport -> !transport.getId().equals(((Transport) candidateTransport).getId()));
            transport.setTransportsWithTheSameGroupId(transportsWithTheSameGroupId);
        }

        // A landscape must exist, because its platform chooses the branch below. It is trimmed
        // before being attached, so successors and predecessors beyond the first level are dropped
        // from the transport's view.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
            transport.getLandscapeId(), organizationId, false, false
        );
        landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        transport.setLandscape(landscape);

        TransportType transportType = transport.getTransportType();
        // A CTS root on a PRO landscape does not initialize items of its own. Each child found by
        // parent id is loaded, gets the root's tickets, and has its items initialized. If no
        // children are found, nothing more is set up for the root.
        if (Platform.PRO.equals(landscape.getPlatform()) && TransportType.CTS_ROOT.equals(transportType)) {
            List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), false);
            if (CollectionUtils.isNotEmpty(ctsChildTransportIds)) {
                TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
                transportSearchCriteria.setTransportIds(ctsChildTransportIds);
                transport.setCtsChildTransports(transportDao.searchByCriteria(transportSearchCriteria, false));
                for (Transport ctsTransportRequestItem : transport.getCtsChildTransports()) {
                    ctsTransportRequestItem.setTickets(transport.getTickets());
                    transportModelInitializationService.initTransportItems(ctsTransportRequestItem, organizationId, completingTransport);
                }
            }
        } else {
            // Every other transport, including a CTS root on a non-PRO landscape, initializes its
            // own items and passes completingTransport through.
            transportModelInitializationService.initTransportItems(transport, organizationId, completingTransport);

            // The tracked-object check runs only on PRO, and only for CTS children or for file
            // transports whose landscape does not use integrated transport management. For
            // example, a FILE transport on a PRO landscape with integrated management enabled
            // skips it.
            if (Platform.PRO.equals(landscape.getPlatform()) && (TransportType.CTS_CHILD.equals(transportType)
                || (TransportType.FILE.equals(transportType) && !landscape.isUseIntegratedTransportManagement()))) {
                transportModelInitializationService.checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport(transport, organizationId);

                // Only CTS children get a link back to their root transport.
                if (TransportType.CTS_CHILD.equals(transportType)) {
                    transport.setRootTransport(transportDao.selectCtsRootTransportByChildId(transport.getId(), false));
                }
            }
        }
        if (transport.getBatchId() != null) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            transportSearchCriteria.setBatchId(transport.getBatchId());
            // Batch siblings are found the same way as group siblings, by batch id with this
            // transport excluded by id. They are reduced to TransportShortInfo, so only summary
            // data is attached.
            List<TransportShortInfo> transportsWithTheSameBatchId = transportDao.searchByCriteria(
                transportSearchCriteria,
                false
            )
                .stream()
                .filter(currentTransport -> !transport.getId().equals(currentTransport.getId()))
                .map(TransportShortInfo::new)
                .collect(Collectors.toList());
            transport.setTransportsWithTheSameBatchId(transportsWithTheSameBatchId);
        }
        return transport;
    }

    public GetTransportsByFilterResponse retrieveTransportsByFilter(TransportFilterRequest transportFilterRequest,
                                                                    String organizationId, boolean batchMode) {
        log.debug("#retrieveTransportsByFilter(TransportFilterRequest transportFilterRequest, String organizationId, boolean batchMode): {}, {}, {}",
            transportFilterRequest, organizationId, batchMode);
        // The request is converted to a filter, and its sort column names are validated before any
        // user or transport query runs.
        TransportFilter transportFilter = TransportFilterRequest.toTransportFilter(transportFilterRequest, organizationId);

        transportFilter.validateSortEntitiesColumnNames();

        // Collectors.toMap throws IllegalStateException on a duplicate key, so two users or
        // clients sharing a technical id make the whole call fail. The map is built once and used
        // both for the filter and for display names.
        Map<String, String> userTechnicalIdToUserName =
            userService.getUsersAndClients(organizationId, batchMode)
                .stream()
                .collect(
                    Collectors.toMap(
                        AuthorizedUser::getTechnicalId,
                        AuthorizedUser::getName
                    )
                );

        transportFilter.wrapTransportParams(userTechnicalIdToUserName);

        // The list and the total come from two separate DAO queries over the same filter, and the
        // response carries both.
        List<Transport> transports = transportDao.selectTransportsByFilter(transportFilter, batchMode);
        Integer countOfFilteredTransports = transportDao.selectCountOfFilteredTransports(transportFilter, batchMode);

        return new GetTransportsByFilterResponse(countOfFilteredTransports, enrichTransports(transports, userTechnicalIdToUserName));
    }

    /**
     * Sets the displayed importer name in place on each transport whose importedBy id is in the
     * map. Transports with an unknown importer keep whatever display name they already had, and
     * the same list instance is returned.
     */
    private List<Transport> enrichTransports(List<Transport> transports, Map<String, String> userTechnicalIdToUserName) {
        transports.forEach(transport ->
            Optional.ofNullable(userTechnicalIdToUserName.get(transport.getImportedBy()))
                .ifPresent(transport::setImportedByDisplayedName)
        );
        return transports;
    }

    /**
     * Spring injects all five collaborators here, and the final fields are assigned once.
     */
    public TransportSearchService(final TransportDao transportDao,
                                  final TicketModelInitializationService ticketModelInitializationService,
                                  final UserServiceFacade userService,
                                  final LandscapeSearchService landscapeSearchService,
                                  final TransportModelInitializationService transportModelInitializationService) {
        this.transportDao = transportDao;
        this.ticketModelInitializationService = ticketModelInitializationService;
        this.userService = userService;
        this.landscapeSearchService = landscapeSearchService;
        this.transportModelInitializationService = transportModelInitializationService;
    }
}
