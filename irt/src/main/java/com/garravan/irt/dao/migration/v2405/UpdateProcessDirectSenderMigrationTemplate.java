/*
 * For each organization, reads the v2405 sender-default XSLT from the classpath and writes its
 * bytes into each of that organization's migration templates named exactly "process-direct sender
 * default". processForOrganization and getPropertyName override hooks of the parent DataMigration.
 * The parent receives the transaction manager, the organization and property DAOs and the
 * deployment type.
 */
package com.garravan.irt.dao.migration.v2405;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Replaces the XSLT payload of the existing "process-direct sender default" templates with the
 * v2405 classpath version.
 */
@Service
public class UpdateProcessDirectSenderMigrationTemplate extends DataMigration {
    private static final Logger log = LoggerFactory.getLogger(UpdateProcessDirectSenderMigrationTemplate.class);

    /**
     * Key handed to the parent through getPropertyName.
     */
    private static final String PROPERTY_NAME = "processDirectSenderMigrationTemplateIsUpdated";

    private final MigrationTemplateDao migrationTemplateDao;
    private final ResourceLoader resourceLoader;

    public UpdateProcessDirectSenderMigrationTemplate(PlatformTransactionManager platformTransactionManager,
                                                      OrganizationDao organizationDao,
                                                      PropertyDao propertyDao,
                                                      @Value("${irt.deployment-type}") String deploymentType,
                                                      MigrationTemplateDao migrationTemplateDao,
                                                      ResourceLoader resourceLoader) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.migrationTemplateDao = migrationTemplateDao;
        this.resourceLoader = resourceLoader;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        byte[] xsltPayload;
        // The file is read again for every organization, before any template is checked. An
        // unreadable resource therefore fails the organization even when it has no matching
        // template.
        try (InputStream inputStream = resourceLoader.getResource(
                "classpath:v2405/pitocpimigrationtemplates/process-direct/sender-default.xslt"
            ).getInputStream()) {
            xsltPayload = IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            // The checked IOException is wrapped in an unchecked one because
            // processForOrganization declares no checked exceptions.
            throw new RuntimeException("Can't read process-direct/sender-default.xslt", ex);
        }
        for (MigrationTemplate migrationTemplate : migrationTemplateDao.selectMigrationTemplates(organizationId, batchMode)) {
            // Constant-first equals matches the name exactly and case-sensitively, and a template
            // with a null name is skipped instead of throwing.
            if ("process-direct sender default".equals(migrationTemplate.getName())) {
                // The same byte array instance goes to every matching template, and each one is
                // updated and logged on its own.
                migrationTemplate.setXsltPayload(xsltPayload);
                migrationTemplateDao.update(migrationTemplate, batchMode);
                log.info("'/process-direct/sender-default.xslt' migration template is updated");
            }
        }
    }
}
