/*
 * Shared base for transport services that holds the mappers, DAOs and services used by subclasses,
 * plus helpers for rolling an import back. saveTargetObjectIdThatWillBeUsedDuringRollingBack
 * records the id of the target agent's current tracked object in a transport item's additional
 * data. The payload helpers read that id and, only when it is set, load from the blob store the
 * payload of the item's tracked object for reverting. The save step must therefore run before
 * either payload helper, or they return null.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractTransportService {

    /**
     * Lombok builds the constructor from the final fields in declaration order, so reordering
     * them, including the two TransportMapper fields of the same type, silently changes which
     * argument lands in which field for every subclass constructor call.
     */
    protected final TicketMapper ticketMapper;
    protected final TransportMapper transportMapper;
    protected final TransportMapper batchTransportMapper;
    protected final TrackedObjectsMapper trackedObjectsMapper;
    protected final BlobStoreEntryMapper blobStoreEntryMapper;
    protected final TransportConfigurationMapper transportConfigurationMapper;
    protected final AgentMapper agentMapper;
    protected final LandscapeService landscapeService;
    protected final ObjectMapper jsonObjectMapper;
    protected final TrackedObjectDao trackedObjectDao;
    protected final TransportDao transportDao;
    protected final TicketDao ticketDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TransportConfigurationSimpleService transportConfigurationSimpleService;
    protected final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    protected final AgentDao agentDao;

    public void saveTargetObjectIdThatWillBeUsedDuringRollingBack(
        TransportItem targetTransportItem,
        Agent targetAgent,
        String objectName,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        // Looks for the latest non-deleted object of exactly this name and type on the target
        // agent, within that agent's organization; batchMode is passed to the DAO unchanged.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
                .objectNames(Collections.singletonList(objectName))
                .agentId(targetAgent.getId())
                .objectTypes(Collections.singletonList(objectType))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );

        // No match means there is no prior state to roll back to, so the transport fails with an
        // ApplicationException rather than leaving the id unset.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(String.format("Cannot find tracked object with name %s and with type %s on target system", objectName, objectType.getTitle()));
        }

        // Only the first result's id is kept; if the search returns several, which one wins
        // depends on the DAO's ordering.
        targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(
            trackedObjects.get(0).getId()
        );
        // The id was set on the deserialized view, so it is serialized back into the item here;
        // without this call the change would not reach the item's serialized additional data.
        targetTransportItem.serializeAdditionalData();
    }

    /**
     * Returns the decompressed payload of the item's tracked object for reverting, or null when no
     * pre-import object id was recorded; payloadIdFetcher chooses which payload id of that object
     * to load.
     */
    protected byte[] getPayloadOfObjectThatBeingRevertedIfItExists(
        Function<TrackedObject, String> payloadIdFetcher,
        TransportItem transportItem,
        boolean batchMode
    ) throws IOException {
        byte[] payload = null;
        // isNotBlank treats null, empty and whitespace-only ids alike, so any of them yields null.
        if (StringUtils.isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
            payload = getPayloadById(trackedObjectForReverting.getOrganizationId(), payloadId, batchMode);
        }
        return payload;
    }

    /**
     * Like getPayloadOfObjectThatBeingRevertedIfItExists, for payloads that are stored without
     * compression: the stored bytes are returned as they are.
     */
    protected byte[] getPayloadWithoutCompressionThatBeingRevertedIfItExists(
        Function<TrackedObject, String> payloadIdFetcher,
        TransportItem transportItem,
        boolean batchMode
    ) {
        if (StringUtils.isBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            return null;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, trackedObjectForReverting.getOrganizationId(), batchMode);
        if (blobStoreEntry == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
        }
        return blobStoreEntry.getPayload();
    }

    /**
     * Loads a blob entry by payload id within the organization, fails with an ApplicationException
     * when none exists, and otherwise returns its payload after decompressing it in place.
     */
    protected byte[] getPayloadById(String organizationId, String payloadId, boolean batchMode) throws IOException {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (blobStoreEntry == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
        }
        // Decompression must happen before getPayload so the caller gets uncompressed bytes; an
        // IOException raised here propagates to the caller.
        blobStoreEntry.decompress();
        return blobStoreEntry.getPayload();
    }
}
