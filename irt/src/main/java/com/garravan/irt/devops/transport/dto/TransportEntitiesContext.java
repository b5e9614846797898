/*
 * Loads and holds, for one organization, the entities around a single transport step: the target
 * transport item, its transport and landscape, and the source, previous and target landscape items
 * with their transport items, tracked objects and agents. A caller constructs it with three DAOs
 * and must then call init before using any getter or findTargetTrackedObject, because init fills
 * every non-DAO field. init resolves the target item first because the transport and all other
 * lookups depend on it, and the two define helpers then pick the source and previous items.
 * findTargetTrackedObject later uses the stored organization, target agent and source object type
 * to find the matching object on the target side.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import lombok.Getter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

@Getter
public class TransportEntitiesContext {
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private String organizationId;
    /**
     * Every field from here on stays null until init runs, and only getters are generated, so init
     * and definePrevTrackedObject are their only writers.
     */
    private Agent prevAgent;
    private Agent targetAgent;
    private Transport transport;
    private TransportItem sourceTransportItem;
    private TransportItem prevTransportItem;
    private TransportItem targetTransportItem;
    private Landscape landscape;
    private LandscapeItem sourceLandscapeItem;
    private LandscapeItem prevLandscapeItem;
    private LandscapeItem targetLandscapeItem;
    private TrackedObject sourceTrackedObject;
    private TrackedObject prevTrackedObject;


    public TransportEntitiesContext(TransportDao transportDao, TrackedObjectDao trackedObjectDao, AgentDao agentDao) {
        this.transportDao = transportDao;
        this.trackedObjectDao = trackedObjectDao;
        this.agentDao = agentDao;
    }

    /**
     * batchMode is passed unchanged to every DAO call. A missing target transport item throws
     * IllegalArgumentException through the validator, and a missing source tracked object throws
     * ApplicationException.
     */
    public void init(String targetTransportItemId, String organizationId, boolean batchMode) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, false, "");
        this.organizationId = organizationId;

        targetTransportItem = transportDao.getTransportItemByIdAndOrganizationId(targetTransportItemId, organizationId, batchMode);
        validator.requireObjectIsNotNull(targetTransportItem, "Transport item wasn't found by id " + targetTransportItemId);

        transport = transportDao.getByIdAndOrganizationId(targetTransportItem.getTransportId(), organizationId, batchMode);
        landscape = transport.getLandscape();
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();

        // The landscape's first item is treated as the source, and the previous item is the one
        // just before the target in list order; for example, items at indexes 0, 1 and 2 with the
        // target at index 2 give source index 0 and previous index 1.
        sourceLandscapeItem = landscapeItems.get(0);
        targetLandscapeItem = Utils.buildIdToObjectMap(landscapeItems, AbstractEntity::getId)
            .get(targetTransportItem.getLandscapeItemId());
        prevLandscapeItem = landscapeItems.get(landscapeItems.indexOf(targetLandscapeItem) - 1);
        // Groups the transport's items by landscape item id so that the source item can be looked
        // up among those on the source landscape item.
        Map<String, List<TransportItem>> landscapeItemToTransportItemsMap = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );

        sourceTransportItem = defineSourceTransportItem(sourceLandscapeItem, targetTransportItem, landscapeItemToTransportItemsMap);
        sourceTrackedObject = trackedObjectDao.getById(sourceTransportItem.getTrackedObjectId(), batchMode);
        if (sourceTrackedObject == null) {
            throw new ApplicationException("Source tracked object is null so the objects can't be compared");
        }
        prevTrackedObject = definePrevTrackedObject(prevLandscapeItem, sourceTransportItem, transport, targetTransportItem, batchMode);

        // The agents are attached to the landscape items themselves, so later code reading
        // prevLandscapeItem or targetLandscapeItem sees them without another lookup.
        prevAgent = agentDao.getById(prevLandscapeItem.getAgentId(), batchMode);
        prevLandscapeItem.setAgent(prevAgent);
        targetAgent = agentDao.getById(targetLandscapeItem.getAgentId(), batchMode);
        targetLandscapeItem.setAgent(targetAgent);
    }

    /**
     * Takes the transport items on the source landscape item and returns the one whose id equals
     * the target's sourceTransportItemId, or null if none matches.
     */
    private TransportItem defineSourceTransportItem(LandscapeItem sourceLandscapeItem, TransportItem targetTransportItem,
                                                    Map<String, List<TransportItem>> landscapeItemToTransportItemsMap) {
        List<TransportItem> sourceTransportItems = landscapeItemToTransportItemsMap.get(sourceLandscapeItem.getId());
        Map<String, TransportItem> sourceStringTransportItemsMap = Utils.buildIdToObjectMap(sourceTransportItems, AbstractEntity::getId);
        return sourceStringTransportItemsMap.get(targetTransportItem.getSourceTransportItemId());
    }

    /**
     * Also stores the chosen item in prevTransportItem as a side effect, then loads that item's
     * tracked object.
     */
    private TrackedObject definePrevTrackedObject(LandscapeItem prevLandscapeItem,
                                                  TransportItem sourceTransportItem,
                                                  Transport transport,
                                                  TransportItem targetTransportItem,
                                                  boolean batchMode) {
        // if this flow is first in this transport on the prev env - use source flow otherwise the prev
        prevTransportItem = null;
        // The first item on the previous landscape item that shares the target's
        // sourceTransportItemId wins, and items with no sourceTransportItemId are skipped.
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.getLandscapeItemId().equals(prevLandscapeItem.getId()) &&
                transportItem.getSourceTransportItemId() != null &&
                transportItem.getSourceTransportItemId().equals(targetTransportItem.getSourceTransportItemId())
            ) {
                prevTransportItem = transportItem;
                break;
            }
        }
        if (prevTransportItem == null) {
            prevTransportItem = sourceTransportItem;
        }
        return trackedObjectDao.getById(prevTransportItem.getTrackedObjectId(), batchMode);
    }

    /**
     * Searches for non-deleted, latest-version objects on the target agent that have the source
     * object's type and newCpiObjectId as their name. More than one hit throws
     * ApplicationException, exactly one hit is returned, and no hit yields null; with initPayload
     * set, the DAO is asked to load the result's payload before returning.
     */
    public TrackedObject findTargetTrackedObject(String newCpiObjectId, boolean initPayload, boolean batchMode) {
        TrackedObject sourceTrackedObject = getSourceTrackedObject();
        TrackedObject targetTrackedObject = null;
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(getOrganizationId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setAgentId(getTargetAgent().getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(sourceTrackedObject.getObjectType()));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(newCpiObjectId));
        List<TrackedObject> targetTrackedObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            throw new ApplicationException(String.format(
                "Unexpected error. Found %d latest versions of %s",
                CollectionUtils.size(targetTrackedObjectsResult),
                newCpiObjectId
            ));
        }
        if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            targetTrackedObject = targetTrackedObjectsResult.get(0);
        }
        if (initPayload) {
            trackedObjectDao.initPayload(targetTrackedObject, batchMode);
        }
        return targetTrackedObject;
    }

}
