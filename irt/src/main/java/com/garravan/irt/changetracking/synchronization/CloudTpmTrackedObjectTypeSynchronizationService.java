/*
 * Works out, for one TPM object type and agent, how the objects reported by the TPM source differ
 * from the latest stored versions. Stored versions are loaded and keyed by name, and source
 * metadata is fetched through the retriever. Each source entry becomes a new TrackedObject, paired
 * with its stored version as created or updated. Matching removes the stored entry from the name
 * map, so whatever is left afterward was not reported and becomes a deletion pair. Nothing is
 * written here; the returned pairs go back to the caller.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.VersionComparator;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CloudTpmTrackedObjectTypeSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(CloudTpmTrackedObjectTypeSynchronizationService.class);

    private final TrackedObjectDao trackedObjectDao;
    private final CloudTpmRetriever cloudTpmRetriever;

    public List<ObjectVersionsPair> prepareTpmObjectsForSync(
        Agent agent,
        TrackedObjectType trackedObjectType
    ) {
        log.debug("#prepareTpmObjectsForSync: agent={}", agent);

        boolean batchMode = false;
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(
            createTrackedObjectSearchCriteria(trackedObjectType, agent), false
        );

        // Collectors.toMap throws IllegalStateException if two stored latest versions share a
        // name. Later steps change this map by removing matched names from it.
        Map<String, TrackedObject> lastRegisteredVersionsMap = lastRegisteredVersions.stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        List<TpmObjectMetadata> tpmObjectsMetadata = cloudTpmRetriever.retrieveTpmObjectsPerType(trackedObjectType, agent);

        log.debug("fetched tpmObjectsMetadata: tpmObjectsMetadata={}, objectType={}, agent={}", tpmObjectsMetadata, trackedObjectType, agent);

        // Must run before setTypeObjectIsDeleted because it removes every matched name from
        // lastRegisteredVersionsMap. In the other order, every non-deleted stored object would be
        // reported as deleted.
        List<ObjectVersionsPair> cttPreparedTrackedObjects = createObjectVersionsPairs(tpmObjectsMetadata, lastRegisteredVersionsMap, agent);

        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap);

        return cttPreparedTrackedObjects;
    }

    /**
     * No deleted filter is set, so latest versions already marked deleted are loaded too. A source
     * object with such a name is then paired with that version instead of being treated as new.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(TrackedObjectType objectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectSearchCriteria;
    }

    /**
     * Produces one pair per metadata entry, in the retriever's order. Each buildObjectVersionsPair
     * call may shrink the map.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(List<TpmObjectMetadata> tpmObjectsMetadata,
                                                               Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                               Agent agent) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        for (TpmObjectMetadata tpmObjectMetadata : tpmObjectsMetadata) {

            TrackedObject newTrackedObjectVersion = CloudTpmTrackedObjectsFactory.createTpmTrackedObject(tpmObjectMetadata, agent);
            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);
            cttPreparedTrackedObjects.add(objectVersionsPair);
        }
        return cttPreparedTrackedObjects;
    }

    /**
     * Example: stored names A, B, C and source names A, C leave only B in the map. If B is not
     * already deleted, a pair with B as the old version and type OBJECT_IS_DELETED is appended; an
     * already deleted B adds nothing.
     */
    private void setTypeObjectIsDeleted(List<ObjectVersionsPair> cttPreparedTrackedObjects, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }
    }

    /**
     * Every pair carries the new version, and a stored match also supplies the old version. A type
     * is set only for a creation or an update; otherwise it stays unset.
     */
    private ObjectVersionsPair buildObjectVersionsPair(Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);

        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            // Removing the entry marks the name as matched, so setTypeObjectIsDeleted does not
            // report it.
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);

            // For non-MIG types, a pair counts as updated only when the new last change date is
            // strictly after the stored one; an equal or earlier date leaves the type unset.
            if (!TrackedObjectType.isMig(objectVersionsPair.getNewVersionObject().getObjectType()) &&
                newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
            ) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            } else if (TrackedObjectType.isMig(objectVersionsPair.getNewVersionObject().getObjectType())) {
                // For MIG objects, an update needs either a later change date or a version lower
                // than the stored one. It also needs either a different external version id or a
                // status pair that is not Active on both sides.
                boolean isMigAndNewVersionLower = TrackedObjectType.isMig(objectVersionsPair.getNewVersionObject().getObjectType()) && VersionComparator.isNewVersionLower(newTrackedObjectVersion.getVersion(), lastRegisteredVersion.getVersion());
                boolean isExternalVersionIdEqual = newTrackedObjectVersion.getExternalVersionId().equals(lastRegisteredVersion.getExternalVersionId());
                // A null status on either side makes this false, so such objects can still be
                // marked updated.
                boolean migStatusExistsTransitionedFromActiveToActive = newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus() != null
                    && lastRegisteredVersion.getDeserializedAdditionalData().getMigStatus() != null
                    && newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus().equalsIgnoreCase("Active")
                    && lastRegisteredVersion.getDeserializedAdditionalData().getMigStatus().equalsIgnoreCase("Active");

                // MIG objects with an unchanged external version id that stay Active -> Active are not marked as updated
                if ((newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate()) || isMigAndNewVersionLower) &&
                    (!isExternalVersionIdEqual || !migStatusExistsTransitionedFromActiveToActive)) {
                    // Example: stored Active with external version id X and new Active with X and
                    // a later date gives no type. With id Y instead, or with a new status other
                    // than Active, the same later date marks the pair updated.
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            }
        } else {
            // No stored version has this name, so the pair holds only the new version.
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }

        return objectVersionsPair;
    }
}
