/*
 * Fills the tracked-object unique-key store for one organization at a time. It loads the latest,
 * non-deleted tracked objects of the integration directory and repository registry types and
 * builds a unique key from each. Then it inserts each distinct key through the same tracked-object
 * DAO. The class plugs into DataMigration by supplying a property name and the per-organization
 * step.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class TrackedObjectUniqueKeyTableInitialization extends DataMigration {
    private static final Logger log = LoggerFactory.getLogger(TrackedObjectUniqueKeyTableInitialization.class);

    /**
     * One DAO serves both sides of the step: it reads the tracked objects and writes the derived
     * keys.
     */
    private final TrackedObjectDao trackedObjectDao;

    public TrackedObjectUniqueKeyTableInitialization(PlatformTransactionManager platformTransactionManager,
                                                     OrganizationDao organizationDao,
                                                     PropertyDao propertyDao,
                                                     @Value("${irt.deployment-type}") String deploymentType,
                                                     TrackedObjectDao trackedObjectDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        return "trackedObjectUniqueKeyTableIsInitialized";
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // The criteria start scoped to the organization being processed, so keys never mix across
        // organizations.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // The next three settings narrow the search to two registry types, the latest version of
        // each object, and non-deleted objects only.
        trackedObjectSearchCriteria.setRegistryTypes(Arrays.asList(RegistryType.INTEGRATION_DIRECTORY, RegistryType.REPOSITORY));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // The set merges keys that compare equal, so several tracked objects yielding the same key
        // lead to a single insert.
        Set<TrackedObjectUniqueKey> trackedObjectUniqueKeys = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            TrackedObjectUniqueKey trackedObjectUniqueKey = TrackedObjectUniqueKey.buildFromTrackedObject(trackedObject);
            trackedObjectUniqueKeys.add(trackedObjectUniqueKey);
        }
        // Inserts start only after every key is built. An empty search result inserts nothing.
        for (TrackedObjectUniqueKey trackedObjectUniqueKey : trackedObjectUniqueKeys) {
            trackedObjectDao.insertTrackedObjectUniqueKey(trackedObjectUniqueKey, batchMode);
        }
    }
}
