/*
 * Initializes transport executors for every landscape of each organization passed to
 * processForOrganization. The legacy onlyReviewersCanImportObjects flag is read from the raw
 * additional data JSON and copied into restrictExecution. When the flag is true, the executor
 * email list is built from the landscape's transport reviewers, plus each item's reviewers on CPI
 * landscapes. Each landscape is then serialized and updated, and the total is logged.
 */
package com.garravan.irt.dao.migration.v2404;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * During the migration, initialize Transport Executors for landscapes.
 */

@Slf4j
@Service
public class InitTransportExecutors extends DataMigration {

    /**
     * Key returned to the base class; it differs from the one used by the email notification
     * migration.
     */
    private static final String PROPERTY_NAME = "transportExecutorsAreInitialized";
    private final LandscapeDao landscapeDao;

    @SuppressWarnings("unused")
    public InitTransportExecutors(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        LandscapeDao landscapeDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        int counter = 0;
        for (Landscape landscape : landscapes) {
            // The text is parsed before any field is changed, so the flag comes from the stored
            // text as it was loaded.
            JSONObject additionalDataJsonObject = new JSONObject(landscape.getAdditionalData());
            //the legacy flag is read directly from the raw additional data JSON
            boolean onlyReviewersCanImportObjects = additionalDataJsonObject.optBoolean("onlyReviewersCanImportObjects");
            // This is set on every landscape; optBoolean yields false when the key is absent, so
            // such landscapes get restrictExecution false.
            landscape.getDeserializedAdditionalData().setRestrictExecution(onlyReviewersCanImportObjects);
            // When the flag is false, the executor list is left untouched.
            if (onlyReviewersCanImportObjects) {
                // The ordered set keeps landscape reviewers first and drops duplicates: landscape
                // [a, b] and item reviewers [b, c] give [a, b, c].
                Set<String> transportReviewers = new LinkedHashSet<>(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());

                // Because the constant comes first in the equals call, a null platform simply
                // skips the item merge.
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                        transportReviewers.addAll(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
                    }
                }

                landscape.getDeserializedAdditionalData().setTransportExecutorEmails(new ArrayList<>(transportReviewers));
            }

            // Every landscape is written, flagged or not, so the counter counts all of them.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            counter++;
        }
        log.info("Transport Executors are initialized for {} landscapes", counter);
    }
}
