/*
 * Initializes email notification settings for landscapes. For each organization id passed to
 * processForOrganization, it loads that organization's landscapes, puts a new
 * EmailNotificationConfig into each one's deserialized additional data, serializes it back, saves
 * the landscape and logs how many were written.
 */
package com.garravan.irt.dao.migration.v2404;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitLandscapeEmailNotificationConfig extends DataMigration {

    private static final String PROPERTY_NAME = "landscapeEmailNotificationConfigIsInitialized";
    private final LandscapeDao landscapeDao;

    @SuppressWarnings("unused")
    public InitLandscapeEmailNotificationConfig(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        LandscapeDao landscapeDao
    ) {
        // The deployment type comes from the irt.deployment-type setting and, like the other three
        // beans, is only handed to the base class.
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
            // Any existing config is replaced by a default instance rather than merged, so running
            // this again resets every landscape's notification settings.
            landscape.getDeserializedAdditionalData().setEmailNotificationConfig(new EmailNotificationConfig());
            // The change is made on the deserialized object, so it is serialized before update
            // writes the landscape.
            landscape.serializeAdditionalData();
            landscapeDao.update(landscape, batchMode);
            counter++;
        }
        // The count equals the number of landscapes found, and is zero when the organization has
        // none.
        log.info("Landscape notification config is initialized for {} landscapes", counter);
    }
}
