/*
 * Wraps an optional tracked-object duplicate resolver as a per-organization data migration: the
 * DataMigration base class calls processForOrganization, which hands the organization id and batch
 * mode straight to the resolver.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class ESRTrackedObjectsDuplicationResolver extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(ESRTrackedObjectsDuplicationResolver.class);

    /**
     * Property name reported to the base class through getPropertyName.
     */
    private static final String PROPERTY_NAME = "ESRTrackedObjectDuplicatesAreResolved";

    /**
     * May be null, since the constructor asks Spring for it with required set to false.
     */
    private final TrackedObjectsDuplicationResolverInterface trackedObjectsDuplicationResolver;

    public ESRTrackedObjectsDuplicationResolver(@Autowired(required = false) TrackedObjectsDuplicationResolverInterface trackedObjectsDuplicationResolver,
                                                PlatformTransactionManager platformTransactionManager,
                                                OrganizationDao organizationDao,
                                                PropertyDao propertyDao,
                                                @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectsDuplicationResolver = trackedObjectsDuplicationResolver;
    }

    @Override
    protected String getMigrationName() {
        return "ESRTrackedObjectsDuplicationResolver";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Without a resolver bean each organization only gets a warning and the method returns
        // normally, so no duplicates are resolved.
        if (trackedObjectsDuplicationResolver == null) {
            log.warn("trackedObjectsDuplicationResolver is null");
            return;
        }
        trackedObjectsDuplicationResolver.resolveDuplicates(organizationId, batchMode);
    }

}
