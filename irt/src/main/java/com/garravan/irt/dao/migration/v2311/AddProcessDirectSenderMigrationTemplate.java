/*
 * Replaces the XSLT payload of an organization's two default SOAP migration templates with newer
 * copies read from the classpath. The per-organization step first scans all of the organization's
 * templates for the sender and receiver defaults by exact name. It then reads both resources and
 * saves each template it found through the DAO. Templates with other names are left untouched, and
 * no template is created when a name is absent.
 */
package com.garravan.irt.dao.migration.v2311;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;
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

@Service
public class AddProcessDirectSenderMigrationTemplate extends DataMigration {
    private static final Logger log = LoggerFactory.getLogger(AddProcessDirectSenderMigrationTemplate.class);

    private final MigrationTemplateDao migrationTemplateDao;
    /**
     * Key returned by getPropertyName for the base class; it must stay distinct from the other
     * migrations' keys.
     */
    private static final String PROPERTY_NAME = "processDirectSenderMigrationTemplateIsAdded";
    private final ResourceLoader resourceLoader;


    /**
     * The deployment type comes from the irt.deployment-type setting and is passed on to the base
     * class together with the transaction manager and DAOs.
     */
    public AddProcessDirectSenderMigrationTemplate(PlatformTransactionManager platformTransactionManager,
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
        MigrationTemplate migrationTemplate = new MigrationTemplate();

        migrationTemplate.setName("process-direct sender default");
        migrationTemplate.setDirection(CommunicationChannelDirection.SENDER);
        migrationTemplate.setAdapterType(AdapterType.ANY);
        migrationTemplate.setOnlyForRetry(false);
        migrationTemplate.setDefaultTemplate(true);
        migrationTemplate.setOrganizationId(organizationId);
        // The resource sits under the v2309 folder although this class is in v2311.
        // Try-with-resources closes the stream, and a missing or unreadable resource turns into an
        // unchecked exception before any insert.
        try (InputStream xsltStream = resourceLoader.getResource(
                "classpath:v2309/pitocpimigrationtemplates/process-direct/sender-default.xslt"
            ).getInputStream()) {
            migrationTemplate.setXsltPayload(IOUtils.toByteArray(xsltStream));
        } catch (IOException ex) {
            throw new RuntimeException("Can't read process-direct/sender-default.xslt", ex);
        }

        // The insert comes after the payload is set, so a row is never written without its XSLT.
        migrationTemplateDao.insert(migrationTemplate, batchMode);
        log.info("'/process-direct/sender-default.xslt' migration template is created");
    }
}
