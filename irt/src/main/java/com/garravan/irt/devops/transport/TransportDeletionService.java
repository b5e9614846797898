/*
 * Deletes transports and the records that depend on them, each public method in its own
 * transaction. deleteTransports loads the requested transports for the organization and rejects
 * the batch if any is active, unless the caller allows it. It then collects transport ids, trace
 * blob ids and CTS child ids, expanding PRO-platform CTS roots to their children. Ticket links,
 * CTS links and trace blobs are deleted before the transport rows.
 * deleteTransportItemsByTrackedObjectIds resolves items to source item ids and deletes by those.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class TransportDeletionService {

    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Active transports are refused by this overload.
     */
    @Transactional
    public void deleteTransports(List<String> transportIds, String organizationId) {
        deleteTransports(transportIds, false, organizationId);
    }

    @Transactional
    public void deleteTransports(List<String> transportIds, boolean allowActiveTransportsDeletion, String organizationId) {
        log.debug("#deleteTransports(List<String> transportIds, boolean allowActiveTransportsDeletion, String organizationId): {}, {}, {}",
            transportIds, allowActiveTransportsDeletion, organizationId);
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);
        // Only transports found for this organization are deleted. Requested ids that match
        // nothing are silently ignored.
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);

        // The check runs before any delete, so one active transport stops the whole batch.
        if (!allowActiveTransportsDeletion) {
            validateTransportsDeletion(transports);
        }

        // Sets collapse duplicates. For example, a request for root R and its child C1, where R
        // has children C1 and C2, yields ids {R, C1, C2} and CTS children {C1, C2}.
        Set<String> transportIdsToDelete = new HashSet<>();
        Set<String> transportTracesIds = new HashSet<>();
        Set<String> ctsChildTransportIds = new HashSet<>();
        for (Transport transport : transports) {
            transportIdsToDelete.add(transport.getId());

            if (transport.getDeserializedAdditionalData().getTraceId() != null) {
                transportTracesIds.add(transport.getDeserializedAdditionalData().getTraceId());
            }

            if (Platform.PRO.equals(transport.getLandscape().getPlatform())) {
                if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                    // A root's children are fetched by parent id and need not be in the request.
                    // They are loaded again only to collect their trace blob ids.
                    List<String> ctsChildTransportIdsByParentId = transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), batchMode);
                    ctsChildTransportIds.addAll(ctsChildTransportIdsByParentId);
                    transportIdsToDelete.addAll(ctsChildTransportIdsByParentId);
                    if (!ctsChildTransportIdsByParentId.isEmpty()) {
                        TransportSearchCriteria childSearchCriteria = new TransportSearchCriteria(organizationId);
                        childSearchCriteria.setTransportIds(ctsChildTransportIdsByParentId);
                        for (Transport childTransport : transportDao.searchByCriteria(childSearchCriteria, batchMode)) {
                            if (childTransport.getDeserializedAdditionalData().getTraceId() != null) {
                                transportTracesIds.add(childTransport.getDeserializedAdditionalData().getTraceId());
                            }
                        }
                    }
                } else if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
                    ctsChildTransportIds.add(transport.getId());
                }
            }
        }

        // Dependent rows are removed first and transport rows last, so no link or trace still
        // points at a removed transport row.
        transportDao.deleteAllLinksBetweenTransportAndTicketByTransportIds(new ArrayList<>(transportIdsToDelete), batchMode);
        transportDao.deleteCtsTransportLinksByCtsChildTransportIds(new ArrayList<>(ctsChildTransportIds), batchMode);
        // Only the blob delete is skipped for an empty set. The other calls may receive empty
        // lists.
        if (!transportTracesIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(new ArrayList<>(transportTracesIds), batchMode);
        }
        transportDao.deleteByIds(new ArrayList<>(transportIdsToDelete), batchMode);
    }

    @Transactional
    public void deleteTransportItemsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        // Each item adds one id to the set. A source item adds its own id, and a copy adds its
        // source's id. For example, copy Y of source X yields {X}.
        List<TransportItem> transportItems = transportDao.getTransportItemsByTrackedObjectIds(trackedObjectIds, batchMode);
        Set<String> sourceTransportItemIds = new HashSet<>();
        for (TransportItem transportItem : transportItems) {
            if (transportItem.isSourceTransportItem()) {
                sourceTransportItemIds.add(transportItem.getId());
            } else {
                sourceTransportItemIds.add(transportItem.getSourceTransportItemId());
            }
        }
        // Items are removed by the collected ids, which by the DAO method's name also covers items
        // whose source id matches. Deleting through one copy can therefore reach its source and
        // the other copies.
        transportDao.deleteTransportItemsByIdsOrSourceTransportItemIds(new ArrayList<>(sourceTransportItemIds), batchMode);
    }

    private void validateTransportsDeletion(List<Transport> transports) {
        // Gathers technical transport ids for the message, for example "Active transports can't be
        // deleted: T1, T2".
        List<String> activeTechnicalTransportIds = transports.stream()
            .filter(Transport::isActive)
            .map(Transport::getTechnicalTransportId)
            .collect(Collectors.toList());
        if (CollectionUtils.size(activeTechnicalTransportIds) > 0) {
            throw new ApplicationException(String.format("Active transports can't be deleted: %s", StringUtils.join(activeTechnicalTransportIds, ", ")));
        }
    }
}
