/*
 * Builds default XSLT migration templates for one organization from classpath files and inserts
 * them through the template DAO. processForOrganization walks every pairing of channel direction
 * and adapter type and derives a file path and a display name for each. It then adds four fixed
 * entries: retry-only JMS sender and receiver templates, and UNDEFINED-adapter templates that
 * reuse the http sender and process-direct receiver files. addToXsltDataMap reads each file and
 * appends a template only when the resource exists, so the list holds just the pairs that ship a
 * file. Inserts start only after every file has been read.
 */
package com.garravan.irt.dao.migration.v2309;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class MigrationTemplatesInitialization extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(MigrationTemplatesInitialization.class);

    /**
     * Name handed to the base class through getPropertyName.
     */
    private static final String PROPERTY_NAME = "migrationTemplatesAreInitialized";

    private final MigrationTemplateDao migrationTemplateDao;
    private final ResourceLoader resourceLoader;

    public MigrationTemplatesInitialization(PlatformTransactionManager platformTransactionManager,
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
    protected String getMigrationName() {
        return "MigrationTemplatesInitialization";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Every template is collected before any insert, so a read failure in addToXsltDataMap
        // throws before anything is written for this organization.
        List<MigrationTemplate> migrationTemplates = new ArrayList<>();

        for (CommunicationChannelDirection direction : CommunicationChannelDirection.values()) {
            String directionName = direction.name().toLowerCase();

            for (AdapterType adapterType : AdapterType.values()) {
                String adapterTypeName = adapterType.name().toLowerCase();
                // The folder comes from the adapter name: it is lowercased, every "_aae" is
                // removed and underscores become hyphens. For example, a constant FOO_BAR_AAE with
                // direction SENDER gives "foo-bar/sender-default.xslt", and JMS with RECEIVER
                // gives "jms/receiver-default.xslt".
                String relativeFilePath = String.format(
                    "%s/%s-default.xslt",
                    adapterTypeName.replace("_aae", "").replace('_', '-'),
                    directionName
                );
                // The display name keeps the raw lowercased constant, so FOO_BAR_AAE with SENDER
                // becomes "foo_bar_aae sender default", not the hyphenated folder form.
                String name = String.format(
                    "%s %s default",
                    adapterType.name().toLowerCase(),
                    directionName
                );

                addToXsltDataMap(migrationTemplates, direction, adapterType, relativeFilePath, name, false, organizationId);
            }
        }

        // These entries sit outside the loop because their paths do not follow the folder rule:
        // the retry files live under retry/jms and are flagged onlyForRetry.
        addToXsltDataMap(
            migrationTemplates,
            CommunicationChannelDirection.SENDER,
            AdapterType.JMS,
            "retry/jms/sender-default.xslt",
            "retry for jms sender default",
            true,
            organizationId
        );

        addToXsltDataMap(
            migrationTemplates,
            CommunicationChannelDirection.RECEIVER,
            AdapterType.JMS,
            "retry/jms/receiver-default.xslt",
            "retry for jms receiver default",
            true,
            organizationId
        );

        // UNDEFINED adapter templates borrow the http sender and process-direct receiver files
        // under their own names. Like the others, they are skipped if the file is missing.
        addToXsltDataMap(
            migrationTemplates,
            CommunicationChannelDirection.SENDER,
            AdapterType.UNDEFINED,
            "http/sender-default.xslt",
            "undefined sender default",
            false,
            organizationId
        );

        addToXsltDataMap(
            migrationTemplates,
            CommunicationChannelDirection.RECEIVER,
            AdapterType.UNDEFINED,
            "process-direct/receiver-default.xslt",
            "undefined receiver default",
            false,
            organizationId
        );

        // The batchMode flag received from the caller is forwarded unchanged to each insert.
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            migrationTemplateDao.insert(migrationTemplate, batchMode);
        }

        // The logged count is the list size, meaning only templates whose file was found, not the
        // number of combinations tried.
        log.info("{} migration templates were added", migrationTemplates.size());
    }

    private void addToXsltDataMap(List<MigrationTemplate> migrationTemplates,
                                  CommunicationChannelDirection direction,
                                  AdapterType adapterType,
                                  String relativeFilePath,
                                  String name,
                                  boolean onlyForRetry,
                                  String organizationId) {
        // Paths resolve under classpath:v2309/pitocpimigrationtemplates/, so
        // "jms/sender-default.xslt" becomes
        // classpath:v2309/pitocpimigrationtemplates/jms/sender-default.xslt.
        Resource resource = resourceLoader.getResource("classpath:v2309/pitocpimigrationtemplates/" + relativeFilePath);
        // A missing file is not an error: that pair is silently left out of the list.
        if (resource.exists()) {
            MigrationTemplate migrationTemplate = new MigrationTemplate();
            migrationTemplate.setName(name);
            migrationTemplate.setDirection(direction);
            migrationTemplate.setAdapterType(adapterType);
            migrationTemplate.setOnlyForRetry(onlyForRetry);
            // Every template built here, including the retry ones, is marked as a default template
            // for its organization.
            migrationTemplate.setDefaultTemplate(true);
            migrationTemplate.setOrganizationId(organizationId);
            // The whole file is read into memory as the XSLT payload, and try-with-resources
            // closes the stream even when reading fails.
            try (InputStream inputStream = resource.getInputStream()) {
                migrationTemplate.setXsltPayload(
                    IOUtils.toByteArray(inputStream)
                );
            } catch (IOException e) {
                // An existing but unreadable file is rethrown unchecked with its relative path,
                // which stops this organization's processing before any insert.
                throw new RuntimeException(
                    String.format("Can't read %s", relativeFilePath),
                    e
                );
            }
            migrationTemplates.add(migrationTemplate);
        }
    }
}
