/*
 * Renames the splitter-scenario settings inside stored integration-object test configurations.
 * Each INT_OBJECT_TEST_CONFIG entry of the organization is read as UTF-8 JSON. When
 * testWithSplitterScenario or splitterScenarioId is present, the JSON is deserialized into the
 * TestConfiguration model. The values are copied into runOnSenderScenario and senderScenarioId,
 * and the serialized result replaces the entry's payload and payload size. A count of rewritten
 * entries is logged at the end.
 */
package com.garravan.irt.dao.migration.v2311;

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
public class RenameTestConfigurationPropertiesSplitterScenario extends DataMigration {
    private static final Logger log = LoggerFactory.getLogger(RenameTestConfigurationPropertiesSplitterScenario.class);
    /**
     * Key returned by getPropertyName for the base class.
     */
    private static final String PROPERTY_NAME = "testConfigurationPropertiesSplitterScenarioAreRenamed";

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    public RenameTestConfigurationPropertiesSplitterScenario(PlatformTransactionManager platformTransactionManager,
                                                             OrganizationDao organizationDao,
                                                             PropertyDao propertyDao,
                                                             @Value("${irt.deployment-type}") String deploymentType,
                                                             ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao) {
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
        searchCriteria.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
        // Every test-config entry of the organization is loaded into one list, with no paging.
        List<ExternalConfigurationStoreEntry> externalConfigurationStoreEntries = externalConfigurationStoreEntryDao.searchByCriteria(searchCriteria, batchMode);
        int counter = 0;
        for (ExternalConfigurationStoreEntry externalConfigurationStoreEntry : externalConfigurationStoreEntries) {
            String testConfigurationJson = new String(externalConfigurationStoreEntry.getPayload(), StandardCharsets.UTF_8);
            JSONObject testConfigurationJsonObject = new JSONObject(testConfigurationJson);
            // optBoolean returns false when the key is absent. optString with a null default
            // returns null when splitterScenarioId is missing.
            boolean testWithSplitterScenario = testConfigurationJsonObject.optBoolean("testWithSplitterScenario");
            String splitterScenarioId = testConfigurationJsonObject.optString("splitterScenarioId", null);
            // An entry is skipped only when the flag is false or absent and no id is present. For
            // example, {"testWithSplitterScenario":true} is still rewritten, with
            // runOnSenderScenario set to true and senderScenarioId set to null.
            if (!testWithSplitterScenario && splitterScenarioId == null) continue;
            // The raw JSON string is parsed a second time into the model, and the new fields are
            // set on that model rather than on the JSONObject.
            IntegrationObject.TestConfiguration testConfiguration = IntegrationObject.deserializeTestConfiguration(testConfigurationJson);
            testConfiguration.setRunOnSenderScenario(testWithSplitterScenario);
            testConfiguration.setSenderScenarioId(splitterScenarioId);
            externalConfigurationStoreEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            // The size is the byte length of the UTF-8 payload, not its character count; a
            // two-byte character such as "é" counts as 2. It must be set after setPayload so that
            // it matches the new bytes.
            externalConfigurationStoreEntry.setPayloadSize(externalConfigurationStoreEntry.getPayload().length);

            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
            counter++;
        }
        // The counter includes only rewritten entries, not skipped ones.
        log.info("'testWithSplitterScenario' and 'splitterScenarioId' properties are renamed for {} test configurations", counter);
    }
}
