/*
 * Runs a one-off data change once for each organization, guarded by a property stored per
 * organization. process loads every organization and gives each one its own transaction. Inside
 * it, process reads the property named by getPropertyName. When that property holds "false", it
 * calls the subclass's processForOrganization and then sets the property to "true". Subclasses
 * supply the property name and the per-organization work. The batchMode flag is passed unchanged
 * to every DAO call.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.Organization;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
public abstract class DataMigration {

    protected final PlatformTransactionManager platformTransactionManager;
    protected final OrganizationDao organizationDao;
    protected final PropertyDao propertyDao;

    protected final String deploymentType;

    public DataMigration(
        final PlatformTransactionManager platformTransactionManager,
        final OrganizationDao organizationDao,
        final PropertyDao propertyDao,
        final String deploymentType
    ) {
        this.platformTransactionManager = platformTransactionManager;
        this.organizationDao = organizationDao;
        this.propertyDao = propertyDao;
        this.deploymentType = deploymentType;
    }

    /**
     * Uses the runtime subclass's simple name, not "DataMigration", so log lines show which
     * concrete migration ran.
     */
    protected String getMigrationName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Called several times per organization, both for the lookup and for log messages, so it
     * should return the same value on every call.
     */
    protected abstract String getPropertyName();

    public void process(boolean batchMode) {
        log.debug("Processing data migration: {}, batch mode: {}", getMigrationName(), batchMode);
        try {
            List<Organization> organizations = organizationDao.getAllOrganizations();
            for (Organization organization : organizations) {
                String organizationId = organization.getId();
                //we need a transaction per organization. if some exception happened during processing organization -
                //we will not affect data of other organizations.
                TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
                // The callback catches, rolls back and logs its own exceptions, so a failing organization
                // does not stop the loop over the other organizations.
                tmpl.execute(status -> {
                    try {
                        // The property is read inside the organization's transaction, so the
                        // check, the processing and the marking commit or roll back together.
                        Property property = propertyDao.getByOrganizationIdAndName(organizationId, getPropertyName(), batchMode);
                        // The comparison is exact and case-sensitive, so "true", "FALSE" or any
                        // other value skips the organization. The mark is written only after
                        // processing returns. If processing throws, the property stays "false" and
                        // the migration is tried again on the next call to process.
                        if (property != null && property.getValue().equals("false")) {
                            processForOrganization(organizationId, batchMode);
                            markMigrationAsCompleted(property, getPropertyName(), organizationId, batchMode);
                        } else if (property == null) {
                            log.debug("Migration property {} wasn't found", getPropertyName());
                        }
                    } catch (Exception ex1) {
                        // The exception is swallowed here, so the template would otherwise commit
                        // whatever the failed organization had already written; marking
                        // rollback-only discards it.
                        status.setRollbackOnly();
                        log.warn(String.format("Couldn't process migration %s for organization %s: ", getMigrationName(), organizationId), ex1);
                    }
                    return null;
                });
            }
        } catch (Exception ex) {
            // Reached only for failures outside the per-organization callbacks, for example when
            // loading the organization list throws; nothing is processed then.
            log.error(String.format("Couldn't process migration %s: ", getMigrationName()), ex);
        }
    }

    /**
     * Runs inside the organization's transaction; throwing rolls back this organization's changes
     * and leaves its property at "false".
     */
    protected abstract void processForOrganization(String organizationId, boolean batchMode);

    /**
     * When called from process, the property is never null, so only the update branch runs there.
     * The insert branch creates the property already set to "true" for callers that have none.
     */
    protected void markMigrationAsCompleted(Property property, String propertyName, String organizationId, boolean batchMode) {
        if (property == null) {
            property = new Property();
            property.setName(propertyName);
            property.setOrganizationId(organizationId);
            property.setValue("true");
            propertyDao.insert(property, batchMode);
        } else {
            property.setValue("true");
            propertyDao.update(property, batchMode);
        }
    }
}
