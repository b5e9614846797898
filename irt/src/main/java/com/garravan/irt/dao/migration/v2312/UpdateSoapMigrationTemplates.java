package com.garravan.irt.dao.migration.v2312;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class UpdateSoapMigrationTemplates extends DataMigration {
    private static final Logger log = LoggerFactory.getLogger(UpdateSoapMigrationTemplates.class);

    private final MigrationTemplateDao migrationTemplateDao;
    /**
     * Key returned by getPropertyName for the base class.
     */
    private static final String PROPERTY_NAME = "soapMigrationTemplatesAreUpdated";
    private final ResourceLoader resourceLoader;


    public UpdateSoapMigrationTemplates(PlatformTransactionManager platformTransactionManager,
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
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId, batchMode);
        MigrationTemplate soapSenderDefault = null;
        MigrationTemplate soapReceiverDefault = null;

        // Names must match exactly. If two templates share a name, the later one in the list wins,
        // and only that one is updated.
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            if ("soap sender default".equals(migrationTemplate.getName())) {
                soapSenderDefault = migrationTemplate;
            } else if ("soap receiver default".equals(migrationTemplate.getName())) {
                soapReceiverDefault = migrationTemplate;
            }
        }

        // A named template that the organization no longer has stays null and is skipped.
        try (InputStream senderXslt = resourceLoader.getResource("classpath:v2312/pitocpimigrationtemplates/soap/sender-default.xslt").getInputStream();
             InputStream receiverXslt = resourceLoader.getResource("classpath:v2312/pitocpimigrationtemplates/soap/receiver-default.xslt").getInputStream()) {
            // Each stream is read only when its template exists, and try-with-resources closes
            // both streams either way.
            if (soapSenderDefault != null) {
                soapSenderDefault.setXsltPayload(
                    IOUtils.toByteArray(senderXslt)
                );
            }
            if (soapReceiverDefault != null) {
                soapReceiverDefault.setXsltPayload(
                    IOUtils.toByteArray(receiverXslt)
                );
            }
        } catch (IOException ex) {
            // The read failure is wrapped as unchecked and thrown before the updates below, so a
            // failed read leaves both templates unchanged.
            throw new RuntimeException("Can't read default xslt template", ex);
        }
        // The updates run only after both payloads have been read.
        if (soapSenderDefault != null) {
            migrationTemplateDao.update(soapSenderDefault, batchMode);
        }
        if (soapReceiverDefault != null) {
            migrationTemplateDao.update(soapReceiverDefault, batchMode);
        }
        // This message is logged whether or not either template was found.
        log.info("'/soap/sender-default.xslt' and '/soap/receiver-default.xslt' migration templates are updated");

    }

}
