/*
 * Records, as an organization property, whether synchronization of data types is skipped by
 * default, based on a single count of the organization's DATA_TYPE tracked objects. The property
 * is "true" only when that count is zero.
 */
package com.garravan.irt.dao.migration.v2409;

import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class InitPropertySkipSynchronizationOfDataTypesByDefault extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(InitPropertySkipSynchronizationOfDataTypesByDefault.class);

    /**
     * Returned by getPropertyName to the DataMigration base class.
     */
    private static final String PROPERTY_NAME = "propertySkipSynchronizationOfDataTypesByDefaultIsInitialized";

    private final TrackedObjectDao trackedObjectDao;

    public InitPropertySkipSynchronizationOfDataTypesByDefault(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Used only for counting, so no page size or skip offset is set.
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = new TrackedObjectPagePaginationSearchCriteria(organizationId);
        trackedObjectPagePaginationSearchCriteria.setTrackedObjectTypes(Collections.singletonList(TrackedObjectType.DATA_TYPE));
        // skip synchronization of data types by default only if the organization has no data types yet
        int countOfObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
        // The value is stored as a string: a count of 0 gives "true", and a count of 3 gives
        // "false".
        Property property = new Property(organizationId, "skipSynchronizationOfDataTypesByDefault", countOfObjects == 0 ? "true" : "false");
        // propertyDao is inherited from DataMigration; this class declares no such field.
        this.propertyDao.insert(property, batchMode);

        log.info("'{}' is initialized as {}", property.getName(), property.getValue());
    }
}
