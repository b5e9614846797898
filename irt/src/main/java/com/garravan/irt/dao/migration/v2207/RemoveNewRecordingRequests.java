/*
 * Deletes an organization's recording requests whose status is NEW. processForOrganization builds
 * criteria for the organization, limits them to that single status, searches, collects the ids of
 * the matches and hands them to one deleteByIds call in the same batch mode as the search.
 */
package com.garravan.irt.dao.migration.v2207;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * This migration removes recording requests which have NEW statuses
 */
@Service
public class RemoveNewRecordingRequests extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(RemoveNewRecordingRequests.class);

    private static final String PROPERTY_NAME = "newRecordingRequestsAreRemoved";

    private final RecordingRequestDao recordingRequestDao;

    public RemoveNewRecordingRequests(PlatformTransactionManager platformTransactionManager,
                                      OrganizationDao organizationDao,
                                      PropertyDao propertyDao,
                                      @Value("${irt.deployment-type}") String deploymentType,
                                      RecordingRequestDao recordingRequestDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.recordingRequestDao = recordingRequestDao;
    }

    @Override
    protected String getMigrationName() {
        return "RemoveNewRecordingRequests";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        RecordingRequestSearchCriteria searchCriteria = new RecordingRequestSearchCriteria(organizationId);
        // The status list holds NEW alone, so requests in any other status are not selected and
        // stay in place.
        searchCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.NEW));

        // Ids come from AbstractEntity::getId, so the delete targets exactly the rows the search
        // returned. An organization with no NEW requests passes an empty list.
        recordingRequestDao.deleteByIds(
                recordingRequestDao.searchByCriteria(searchCriteria, batchMode)
                        .stream()
                        .map(AbstractEntity::getId)
                        .collect(Collectors.toList()),
                batchMode
        );
        // The message is fixed and does not report how many requests were deleted, or whether any
        // were.
        log.info("New recording requests were deleted");
    }
}
