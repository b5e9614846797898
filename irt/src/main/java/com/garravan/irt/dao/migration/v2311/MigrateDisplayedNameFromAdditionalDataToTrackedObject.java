/*
 * Moves a displayedName value out of each tracked object's additionalData JSON into the object's
 * own displayedName field. Only objects in the CLOUD_INTEGRATION and API_HUB registries are
 * selected. They are read in pages of 1000 using a count query and skip offsets. Objects whose
 * JSON lacks the key are read but not written back.
 */
package com.garravan.irt.dao.migration.v2311;

import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class MigrateDisplayedNameFromAdditionalDataToTrackedObject extends DataMigration {
    private static final Logger log = LoggerFactory.getLogger(MigrateDisplayedNameFromAdditionalDataToTrackedObject.class);

    private static final String PROPERTY_NAME = "trackedObjectDisplayedNameIsMigrated";

    private static final String DISPLAYED_NAME = "displayedName";

    private final TrackedObjectDao trackedObjectDao;

    public MigrateDisplayedNameFromAdditionalDataToTrackedObject(PlatformTransactionManager platformTransactionManager,
                                                                 OrganizationDao organizationDao,
                                                                 PropertyDao propertyDao,
                                                                 @Value("${irt.deployment-type}") String deploymentType,
                                                                 TrackedObjectDao trackedObjectDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }


    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Page size used to compute the number of iterations and the skip offsets. It must equal
        // the countOfObjectsOnPage value given to the builder, or pages would overlap or leave
        // gaps.
        int countOfTrackedObjects = 1000;
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = TrackedObjectPagePaginationSearchCriteria.builder(organizationId)
            .registryTypes(Arrays.asList(RegistryType.CLOUD_INTEGRATION, RegistryType.API_HUB))
            .countOfObjectsOnPage(1000)
            .build();

        // The total is read once before paging starts. For example, 2500 objects give (2500 + 999)
        // / 1000 = 3 iterations, skipping 0, 1000 and 2000. Zero objects give zero iterations and
        // no page query.
        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
        int countOfIterations = (totalCountOfTrackedObjects + countOfTrackedObjects - 1) / countOfTrackedObjects;
        for (int ind = 0; ind < countOfIterations; ind++) {
            // Progress is logged on iterations 0, 10, 20 and so on.
            if (ind % 10 == 0) {
                log.info("{} of {} iterations were finished", ind, countOfIterations);
            }
            // The same criteria object is reused, and only its skip offset changes from one page
            // to the next.
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * countOfTrackedObjects);
            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);
            log.debug("fetched tracked objects {}", trackedObjects.size());
            for (TrackedObject trackedObject : trackedObjects) {
                // additionalData must parse as a JSON object. If it doesn't, org.json throws and
                // the exception leaves this method.
                JSONObject additionalDataJsonObject = new JSONObject(trackedObject.getAdditionalData());
                if (additionalDataJsonObject.has(DISPLAYED_NAME)) {
                    String displayedName = additionalDataJsonObject.getString(DISPLAYED_NAME);
                    trackedObject.setDisplayedName(displayedName);
                    // The key is removed after its value is copied, so the rewritten JSON no
                    // longer holds a displayedName.
                    additionalDataJsonObject.remove(DISPLAYED_NAME);
                    trackedObject.setAdditionalData(additionalDataJsonObject.toString());
                    trackedObject.serializeAdditionalData();
                    // An update is issued only for objects that had the key, so running this again
                    // over migrated data writes nothing.
                    trackedObjectDao.update(trackedObject, batchMode);
                    log.debug("'displayedName' property in additionalData is moved to 'displayedName' in trackedObject for trackedObject {}", trackedObject.getName());
                }
            }
        }
    }
}
