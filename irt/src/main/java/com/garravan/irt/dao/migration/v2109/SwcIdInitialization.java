/*
 * Sets the swcId on one organization's PI tracked objects used for synchronization, and fills in
 * the linked-object ids that include a swcId in their additional data. Repository objects that are
 * not transports take the swcId from the last "|" part of their name. ESR transport objects take
 * it from the single distinct swcId found in their XI reference metadata. For every object, and
 * then for CTS transports, linked external version ids are copied into the version-and-swcId set
 * when that set is empty, with "|null" added if they lack a swcId part. Objects are saved only
 * when something changed, the total is logged, and conflicting swcIds throw
 * ApplicationDaoException, which aborts this organization's run.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class SwcIdInitialization extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(SwcIdInitialization.class);

    private static final String PROPERTY_NAME = "swcIdIsInitialized";

    private final TrackedObjectDao trackedObjectDao;

    public SwcIdInitialization(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        TrackedObjectDao trackedObjectDao,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getMigrationName() {
        return "SwcIdInitialization";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        List<TrackedObjectType> trackedObjectTypes = TrackedObjectType.getPiObjectTypesForSynchronization();
        trackedObjectSearchCriteria.setObjectTypes(trackedObjectTypes);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        int numberOfUpdatedTrackedObjects = 0;

        for (TrackedObject trackedObject : trackedObjects) {

            boolean needToUpdateTrackedObject = false;

            TrackedObjectType trackedObjectType = trackedObject.getObjectType();
            String trackedObjectName = trackedObject.getName();

            // Repository objects that are not transports are checked first; only if that test
            // fails are ESR transport types considered, and any other object gets no swcId.
            if (!TrackedObjectType.getTransportObjectTypes().contains(trackedObjectType)
                    && RegistryType.REPOSITORY.equals(trackedObject.getRegistryType())) {

                String swcId = fetchSwcId(trackedObjectName, trackedObject.getAgentId());

                if (swcId != null) {
                    trackedObject.setSwcId(swcId);
                    needToUpdateTrackedObject = true;
                }

            } else if (TrackedObjectType.getEsrTransportObjectTypes().contains(trackedObjectType)) {

                String swcId = fetchSwcIdFromXiReferenceMetadataList(trackedObject);

                if (swcId != null) {
                    trackedObject.setSwcId(swcId);
                    needToUpdateTrackedObject = true;
                }
            }

            // The linked-id migration runs for every object, whichever swcId branch applied or
            // none.
            boolean linkedTrackedObjectExternalVersionAndSwcIdsUpdatedSuccessfully
                    = updateLinkedTrackedObjectExternalVersionAndSwcIds(trackedObject);

            // The |= keeps the flag true if a swcId was already set above.
            needToUpdateTrackedObject |= linkedTrackedObjectExternalVersionAndSwcIdsUpdatedSuccessfully;

            if (needToUpdateTrackedObject) {
                trackedObjectDao.update(trackedObject, batchMode);
                numberOfUpdatedTrackedObjects++;
            }
        }

        // CTS transports are loaded separately and receive only the linked-id migration, not a
        // swcId.
        List<TrackedObject> ctsTransportTrackedObjects = handleCtsTransports(organizationId, batchMode);

        for (TrackedObject ctsTransportTrackedObject : ctsTransportTrackedObjects) {
            trackedObjectDao.update(ctsTransportTrackedObject, batchMode);
            numberOfUpdatedTrackedObjects++;
        }

        log.info("swcIds were set for {} tracked objects. organizationId: {}", numberOfUpdatedTrackedObjects, organizationId);
    }

    /**
     * Returns true only when the version-and-swcId set is empty and the version-id set is not, so
     * objects already migrated or with no linked ids are left untouched.
     */
    private boolean updateLinkedTrackedObjectExternalVersionAndSwcIds(TrackedObject trackedObject) {
        Set<String> externalVersionAndSwcIds = trackedObject.getDeserializedAdditionalData()
                .getLinkedTrackedObjectExternalVersionAndSwcIds();
        Set<String> externalVersionIds = trackedObject.getDeserializedAdditionalData()
                .getLinkedTrackedObjectExternalVersionIds();

        if (CollectionUtils.isEmpty(externalVersionAndSwcIds)
                && CollectionUtils.isNotEmpty(externalVersionIds)) {

            for (String externalVersionId : externalVersionIds) {
                // An id without a swcId part gets a literal null part, so "v1" becomes "v1|null",
                // while "v1|s1" is copied as is.
                if (!externalVersionId.contains("|")) {
                    externalVersionAndSwcIds.add(String.format("%s|null", externalVersionId));
                } else {
                    externalVersionAndSwcIds.add(externalVersionId);
                }
            }

            // Re-serializes the modified deserialized data so that the update performed by the
            // caller stores the new set.
            trackedObject.serializeAdditionalData();

            return true;
        }

        return false;
    }

    /**
     * The swcId is the last "|"-separated part of the name and is accepted only when it is exactly
     * 32 characters long; for "Name|ns" the candidate "ns" is rejected with a warning and null is
     * returned.
     */
    private String fetchSwcId(String trackedObjectName, String agentId) {
        String[] nameParts = StringUtils.split(trackedObjectName, "|");

        String swcId = nameParts[nameParts.length - 1];
        if (swcId.length() != 32) {
            log.warn("swcId has unexpected length. agentId = {}, objectName = {}, swcId = {}",
                agentId,
                trackedObjectName,
                swcId
            );
            swcId = null;
        }
        return swcId;
    }

    private String fetchSwcIdFromXiReferenceMetadataList(TrackedObject trackedObject) {
        List<XiReferenceMetadata> xiReferenceMetadataList =
            trackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList();

        // No metadata means no swcId, and in that case nothing is logged.
        if (CollectionUtils.isEmpty(xiReferenceMetadataList)) {
            return null;
        }

        String swcId = null;
        // A set makes identical swcIds from several references count as one, so only genuinely
        // different ids trigger the exception.
        Set<String> xiReferenceMetadataSwcIds = new HashSet<>();

        for (XiReferenceMetadata xiReferenceMetadata : xiReferenceMetadataList) {
            String xiReferenceMetadataSwcId = fetchSwcId(xiReferenceMetadata.getName(), xiReferenceMetadata.getAgentId());

            if (xiReferenceMetadataSwcId != null) {
                xiReferenceMetadataSwcIds.add(xiReferenceMetadataSwcId);
            }
        }

        // No valid swcId gives a warning and null, more than one distinct swcId throws, and
        // exactly one is returned.
        if (xiReferenceMetadataSwcIds.size() == 0) {
            log.warn("Can't find valid swcId in xiReferenceMetadataList for {}", trackedObject);
        } else if (xiReferenceMetadataSwcIds.size() > 1) {

            throw new ApplicationDaoException(String.format(
                    "Multiple swcIds found for tracked object %s. xiReferenceMetadataList: %s",
                    trackedObject.toString(),
                    xiReferenceMetadataList
            ));
        } else {
            swcId = xiReferenceMetadataSwcIds.iterator().next();
        }

        return swcId;
    }

    /**
     * Returns only the CTS transports whose linked ids were changed; the caller saves and counts
     * them.
     */
    private List<TrackedObject> handleCtsTransports(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CTS_TRANSPORT));

        List<TrackedObject> ctsTransportTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<TrackedObject> updatedCtsTransportTrackedObjects = new ArrayList<>();

        for (TrackedObject ctsTransport : ctsTransportTrackedObjects) {
            boolean linkedTrackedObjectExternalVersionAndSwcIdsUpdatedSuccessfully = updateLinkedTrackedObjectExternalVersionAndSwcIds(ctsTransport);

            if (linkedTrackedObjectExternalVersionAndSwcIdsUpdatedSuccessfully) {
                updatedCtsTransportTrackedObjects.add(ctsTransport);
            }
        }

        return updatedCtsTransportTrackedObjects;
    }

}
