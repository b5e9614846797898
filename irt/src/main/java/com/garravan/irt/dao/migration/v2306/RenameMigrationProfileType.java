/*
 * Renames the profileType value inside the JSON payload of each MIGRATION_SETTINGS blob store
 * entry of one organization. For each entry the payload is turned into a string, parsed, edited
 * under migrationOptions, re-encoded with the entry's own encoding, recompressed and saved.
 * Entries without a migrationOptions object are skipped and not counted. An IOException from any
 * entry is rethrown as a RuntimeException, which ends the loop for the remaining entries.
 */
package com.garravan.irt.dao.migration.v2306;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class RenameMigrationProfileType extends DataMigration {

    private final static Logger log = LoggerFactory.getLogger(RenameMigrationProfileType.class);

    private final BlobStoreEntryDao blobStoreEntryDao;

    public RenameMigrationProfileType(
        PlatformTransactionManager transactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String currentDeploymentType,
        BlobStoreEntryDao blobStoreEntryDao
    ) {
        super(transactionManager, organizationDao, propertyDao, currentDeploymentType);
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    private static final String PROPERTY_NAME = "migrationProfileTypesAreUpdated";

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setEntryType(BlobStoreEntryType.MIGRATION_SETTINGS.toString());

        // Payloads are loaded here because the JSON inside them is read and rewritten.
        List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);

        int numberOfUpdatedMigrationSettingsPayloadEntry = 0;
        for (BlobStoreEntry migrationSettingsPayloadEntry : blobStoreEntries) {
            try {
                migrationSettingsPayloadEntry.stringifyPayload();

                JSONObject migrationSettings = new JSONObject(migrationSettingsPayloadEntry.getStringifiedPayload());
                // optJSONObject returns null when the key is missing or is not an object, and that
                // case is skipped without saving.
                JSONObject migrationOptions = migrationSettings.optJSONObject("migrationOptions");
                if (migrationOptions == null) {
                    continue;
                }
                // optString returns an empty string when the key is absent, so a missing
                // profileType falls into the else branch.
                String profileType = migrationOptions.optString("profileType");
                String newProfileType;
                // Only DEFAULT maps to SINGLE_PROCESS; every other value, for example "CUSTOM" or
                // "", becomes LOCAL_PROCESSES.
                if ("DEFAULT".equals(profileType)) {
                    newProfileType = "SINGLE_PROCESS";
                } else {
                    newProfileType = "LOCAL_PROCESSES";
                }
                // migrationOptions is the nested object held by migrationSettings, so this put
                // shows up in migrationSettings.toString() below.
                migrationOptions.put("profileType", newProfileType);

                migrationSettingsPayloadEntry.setPayload(
                    migrationSettings.toString().getBytes(migrationSettingsPayloadEntry.getEncoding())
                );

                // Clearing the flag marks the newly written raw JSON bytes as uncompressed before
                // compress is called on them.
                migrationSettingsPayloadEntry.setCompressed(false);
                migrationSettingsPayloadEntry.compress();

                blobStoreEntryDao.update(migrationSettingsPayloadEntry, batchMode);

                numberOfUpdatedMigrationSettingsPayloadEntry++;
            } catch (IOException ex) {
                // Rethrowing as unchecked stops the loop at the first failing entry and lets the
                // error leave processForOrganization.
                throw new RuntimeException("Can't update migrationSettingsPayloadEntry: ", ex);
            }
        }

        log.info("{} migrationSettingsPayloadEntries were updated", numberOfUpdatedMigrationSettingsPayloadEntry);
    }

}
