/*
 * For one organization, re-saves recording configurations of the external configuration store,
 * type INT_OBJECT_REC_CONFIG, whose JSON payload has recordJsonPayloadsIfPossible set to true.
 * Each payload is decoded as UTF-8, checked with a raw JSON read, and only matching entries are
 * deserialized into a RecordingConfiguration. On those, recordAdapterPayloadsIfPossible is set to
 * true, and the configuration is serialized, re-encoded and written back with a fresh payload
 * size. Entries whose flag is false or absent are left unchanged and are not counted.
 */
package com.garravan.irt.dao.migration.v2401;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class RenameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(RenameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible.class);

    private static final String PROPERTY_NAME = "recordingConfigurationPropertyRecordJsonPayloadsIfPossibleIsRenamed";

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    public RenameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        ExternalConfigurationStoreEntrySearchCriteria searchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        // Restricts the search to integration object recording configurations; other entry types
        // in the store are never read.
        searchCriteria.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_REC_CONFIG);

        List<ExternalConfigurationStoreEntry> externalConfigurationStoreEntries = externalConfigurationStoreEntryDao.searchByCriteria(searchCriteria, batchMode);
        int counter = 0;
        for (ExternalConfigurationStoreEntry externalConfigurationStoreEntry : externalConfigurationStoreEntries) {
            // Payloads are stored as bytes, so they are decoded as UTF-8 here and encoded as UTF-8
            // again when written back.
            String recordingConfigurationJson = new String(externalConfigurationStoreEntry.getPayload(), StandardCharsets.UTF_8);
            JSONObject recordingConfigurationJsonObject = new JSONObject(recordingConfigurationJson);
            // The flag is read from the raw JSON because optBoolean gives false when the key is
            // missing, so configurations saved without it are skipped without an error.
            boolean recordJsonPayloadsIfPossible = recordingConfigurationJsonObject.optBoolean("recordJsonPayloadsIfPossible");
            if (recordJsonPayloadsIfPossible) {
                IntegrationObject.RecordingConfiguration recordingConfiguration = IntegrationObject.deserializeRecordingConfiguration(recordingConfigurationJson);
                recordingConfiguration.setRecordAdapterPayloadsIfPossible(true);
                externalConfigurationStoreEntry.setPayload(IntegrationObject.serializeRecordingConfiguration(recordingConfiguration).getBytes(StandardCharsets.UTF_8));
                // Size is taken from the encoded byte array, not from the string length; a
                // character outside ASCII takes more than one byte, so the two can differ.
                externalConfigurationStoreEntry.setPayloadSize(externalConfigurationStoreEntry.getPayload().length);
                externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
                counter++;
            }
        }

        log.info("'recordAdapterPayloadsIfPossible' property is renamed for {} recording configurations", counter);
    }
}
