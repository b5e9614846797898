/*
 * Sets the fetch policy in the additional data of every recording request the organization search
 * returns. The policy comes from the existing flag that says whether the request's creation date
 * is used as the left date bound. processForOrganization searches with criteria built from the
 * organization id, decides the policy for each request, serializes the additional data and updates
 * the request through the DAO in the given batch mode.
 */
package com.garravan.irt.dao.migration.v2206;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * This migration sets fetch policy to recording request entities
 */
@Service
public class FetchPolicyInitialization extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(FetchPolicyInitialization.class);

    private static final String PROPERTY_NAME = "fetchPolicyIsInitialized";

    private final RecordingRequestDao recordingRequestDao;

    public FetchPolicyInitialization(PlatformTransactionManager platformTransactionManager,
                                     OrganizationDao organizationDao,
                                     PropertyDao propertyDao,
                                     @Value("${irt.deployment-type}") String deploymentType,
                                     RecordingRequestDao recordingRequestDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.recordingRequestDao = recordingRequestDao;
    }

    @Override
    protected String getMigrationName() {
        return "FetchPolicyInitialization";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        for (RecordingRequest recordingRequest : recordingRequests) {
            // True maps to FUTURE_MESSAGES and false to HISTORIC_MESSAGES. Every returned request
            // gets one of the two, overwriting any policy already stored in its additional data.
            FetchPolicyType fetchPolicy = recordingRequest.getDeserializedAdditionalData().isUseRecordingRequestCreationDateAsLeftDateBound()
                    ? FetchPolicyType.FUTURE_MESSAGES
                    : FetchPolicyType.HISTORIC_MESSAGES;
            recordingRequest.getDeserializedAdditionalData().setFetchPolicy(fetchPolicy);
            // The policy was set on the deserialized object only, so it is serialized before
            // update is called.
            recordingRequest.serializeAdditionalData();
            recordingRequestDao.update(recordingRequest, batchMode);
        }
    }
}
