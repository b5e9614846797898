/*
 * Clears the sourcePiTrackedObjectId link in the additionalData of tracked objects named
 * content-converter.jar or B2B_XSLT_transformer.xsl, typed as shared archive or shared mapping.
 * The per-organization step searches for them, clears the link on the deserialized additionalData
 * and serializes it again. Only objects whose link was set are written back, and the number
 * updated is logged.
 */
package com.garravan.irt.dao.migration.v2312;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class DeleteWrongLinksToSourcePiObjects extends DataMigration {
    private static final Logger log = LoggerFactory.getLogger(DeleteWrongLinksToSourcePiObjects.class);
    private static final String PROPERTY_NAME = "wrongLinksToSourcePiObjectsAreDeleted";
    private final TrackedObjectDao trackedObjectDao;

    public DeleteWrongLinksToSourcePiObjects(PlatformTransactionManager platformTransactionManager,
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
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // Both the name list and the type list are set on one criteria object, and the DAO search
        // applies them together.
        trackedObjectSearchCriteria.setObjectNames(Arrays.asList("content-converter.jar", "B2B_XSLT_transformer.xsl"));
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.SHARED_ARCHIVE, TrackedObjectType.SHARED_MAPPING));

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        int counter = 0;
        for (TrackedObject trackedObject : trackedObjects) {
            // Objects whose link is already null are skipped, so a second run updates nothing.
            if (trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId() != null) {
                trackedObject.getDeserializedAdditionalData().setSourcePiTrackedObjectId(null);
                // The cleared value lives in the deserialized additionalData, and
                // serializeAdditionalData is called after the change and before the update.
                trackedObject.serializeAdditionalData();
                trackedObjectDao.update(trackedObject, batchMode);
                counter++;
            }
        }
        // The count covers only the objects whose link was cleared.
        log.info("Wrong sourcePiTrackedObjectId property is set to null for {} tracked objects", counter);
    }
}
