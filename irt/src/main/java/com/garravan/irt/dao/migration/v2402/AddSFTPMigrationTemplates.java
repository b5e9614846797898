/*
 * Creates two default SFTP migration templates, one for the sender direction and one for the
 * receiver direction, for each organization the DataMigration base hands to
 * processForOrganization. Each helper fills in fixed metadata plus the organization id, then loads
 * the template's XSLT payload as bytes from a classpath resource through the injected
 * ResourceLoader. Both templates are fully built before either insert runs. A failed resource read
 * therefore throws before anything reaches MigrationTemplateDao, so that organization never ends
 * up with only one of the pair. The insert order is sender first, then receiver.
 */
package com.garravan.irt.dao.migration.v2402;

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
public class AddSFTPMigrationTemplates extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(AddSFTPMigrationTemplates.class);
    private final MigrationTemplateDao migrationTemplateDao;
    /**
     * Property key handed to the base class through getPropertyName.
     */
    private static final String PROPERTY_NAME = "sftpMigrationTemplatesAreAdded";
    /**
     * Used only to open the two XSLT classpath resources read in the template builders.
     */
    private final ResourceLoader resourceLoader;

    public AddSFTPMigrationTemplates(
            PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            MigrationTemplateDao migrationTemplateDao,
            ResourceLoader resourceLoader
    ) {
        // The transaction manager, organization and property DAOs and the deployment type are only
        // passed to the base class; this subclass keeps just the template DAO and the resource
        // loader.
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
        // Building both templates before the inserts means an IOException from either resource
        // stops the method before any row is written.
        MigrationTemplate sftpSenderMigrationTemplate = createSftpSenderMigrationTemplate(organizationId);
        MigrationTemplate sftpReceiverMigrationTemplate = createSftpReceiverMigrationTemplate(organizationId);

        // The batchMode flag from the caller is passed through unchanged to each insert.
        migrationTemplateDao.insert(sftpSenderMigrationTemplate, batchMode);
        migrationTemplateDao.insert(sftpReceiverMigrationTemplate, batchMode);

        // Logged once per organization, after both inserts return; the message does not include
        // the organization id.
        log.info("SFTP migration templates are created");
    }

    private MigrationTemplate createSftpSenderMigrationTemplate(String organizationId) {
        MigrationTemplate sftpSenderMigrationTemplate = new MigrationTemplate();
        // The name is a fixed literal, so every organization receives templates with identical
        // names, told apart only by organizationId.
        sftpSenderMigrationTemplate.setName("sftp sender default");
        sftpSenderMigrationTemplate.setDirection(CommunicationChannelDirection.SENDER);
        sftpSenderMigrationTemplate.setAdapterType(AdapterType.SFTP);
        // Not restricted to retries and flagged as the default template for SFTP sender channels.
        sftpSenderMigrationTemplate.setOnlyForRetry(false);
        sftpSenderMigrationTemplate.setDefaultTemplate(true);
        sftpSenderMigrationTemplate.setOrganizationId(organizationId);
        // Try-with-resources closes the stream even when toByteArray fails, and the whole file is
        // read into memory as the payload.
        try (InputStream inputStream = resourceLoader.getResource("classpath:v2402/pitocpimigrationtemplates/sftp/sender-default.xslt").getInputStream()) {
            sftpSenderMigrationTemplate.setXsltPayload(
                    IOUtils.toByteArray(inputStream)
            );
        } catch (IOException exc) {
            // The checked IOException is wrapped as unchecked so processForOrganization needs no
            // throws clause; a missing classpath resource also lands here.
            throw new RuntimeException("Can't read sftp/sender-default.xslt", exc);
        }
        return sftpSenderMigrationTemplate;
    }

    private MigrationTemplate createSftpReceiverMigrationTemplate(String organizationId) {
        MigrationTemplate sftpReceiverMigrationTemplate = new MigrationTemplate();
        // Mirrors the sender builder and differs only in name, direction and resource path.
        sftpReceiverMigrationTemplate.setName("sftp receiver default");
        sftpReceiverMigrationTemplate.setDirection(CommunicationChannelDirection.RECEIVER);
        sftpReceiverMigrationTemplate.setAdapterType(AdapterType.SFTP);
        sftpReceiverMigrationTemplate.setOnlyForRetry(false);
        sftpReceiverMigrationTemplate.setDefaultTemplate(true);
        sftpReceiverMigrationTemplate.setOrganizationId(organizationId);
        try (InputStream inputStream = resourceLoader.getResource("classpath:v2402/pitocpimigrationtemplates/sftp/receiver-default.xslt").getInputStream()) {
            sftpReceiverMigrationTemplate.setXsltPayload(
                    IOUtils.toByteArray(inputStream)
            );
        } catch (IOException exc) {
            // Any read failure here also aborts before the sender template is inserted.
            throw new RuntimeException("Can't read sftp/receiver-default.xslt", exc);
        }
        return sftpReceiverMigrationTemplate;
    }
}
