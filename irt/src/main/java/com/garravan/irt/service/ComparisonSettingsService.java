/*
 * Manages shared comparison configurations. Each one is a ComparisonSettingsData record holding a
 * title, a platform and serialized options, and it is linked to ComparisonSettings rows keyed by
 * message, partner, test case and integration object. Create and update validate the request, copy
 * its options into the data record, and expand the request's four lists into every key
 * combination. They reject any key already stored for the organization, then write the data record
 * before its rows. Reads fetch rows by criteria, bulk-load the test cases and integration objects
 * they reference, and regroup the rows by data id into one DTO per configuration. The report
 * writes two semicolon-separated CSV files into an in-memory zip.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.request.CreateSharedComparisonConfigRequest;
import com.garravan.irt.common.dto.request.UpdateSharedComparisonConfigRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.TestConfigurationUtils;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from the injected DAOs and service, so each public method reads or writes
 * through them within its own call; the three write methods are transactional, so a thrown
 * ApplicationException mid-way rolls back earlier deletes and inserts.
 */
@Service
@Slf4j
@AllArgsConstructor
public class ComparisonSettingsService {

    private final TestCaseDao testCaseDao;

    private final AgentDao agentDao;

    /**
     * Owns both tables used here: the shared ComparisonSettingsData records and the per-key
     * ComparisonSettings rows that point at them by data id.
     */
    private final ComparisonSettingsDao comparisonSettingsDao;

    /**
     * Integration objects are looked up through this service rather than a DAO, both for platform
     * validation and for titles in DTOs and the report.
     */
    private final IntegrationObjectService integrationObjectService;

    /**
     * The DAO narrows the stored rows to candidates for this key, and the static
     * ComparisonSettings method chooses among them using the same four values, so the ranking rule
     * lives there, not here.
     */
    public ComparisonSettings getMostSuitableComparisonSettings(String message, String partner, String testCaseId, String integrationObjectId, boolean batchMode) {
        log.debug("#getMostSuitableComparisonSettings(String message, String partner, String testCaseId, String integrationObjectId, boolean batchMode): {}, {}, {}, {}, {}", message, partner, testCaseId, integrationObjectId, batchMode);
        // Only the candidate fetch happens here; no validation is done on the arguments, so null
        // values are passed straight to the DAO and the selector.
        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.selectByUniqueKey(message, partner, testCaseId, integrationObjectId, batchMode);
        return ComparisonSettings.getMostSuitableComparisonSettings(comparisonSettingsList, message, partner, testCaseId, integrationObjectId);
    }

    /**
     * Returns one DTO per distinct data id among the matching rows, each filled with its messages,
     * partners, test cases and integration objects; an empty search yields an empty list.
     */
    public List<ComparisonSettingsData> getComparisonSettingsDataListByAgent(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria) {
        log.debug("#getComparisonSettingsDataListByAgent(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria): {}", comparisonSettingsSearchCriteria);
        boolean batchMode = false;

        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        return getSharedComparisonConfigDtoList(comparisonSettingsList, comparisonSettingsSearchCriteria.getOrganizationId(), batchMode);
    }

    /**
     * Expects the criteria to identify exactly one configuration. Rows from several data ids
     * produce several DTOs and an error, while zero rows produce the not-found error.
     */
    public ComparisonSettingsData getComparisonSettingsDataById(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria) {
        log.debug("#getComparisonSettingsDataById(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria): {}", comparisonSettingsSearchCriteria);
        boolean batchMode = false;

        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        try {
            // Rows are regrouped by data id here, so five rows all pointing at one data record
            // still give a list of size 1 and pass the checks below.
            List<ComparisonSettingsData> comparisonSettingsDataList = getSharedComparisonConfigDtoList(comparisonSettingsList, comparisonSettingsSearchCriteria.getOrganizationId(), batchMode);
            if (CollectionUtils.isEmpty(comparisonSettingsDataList)) {
                throw new ApplicationException(String.format("Comparison settings data for %s wasn't found", comparisonSettingsSearchCriteria.getComparisonSettingsDataId()));
            }
            if (comparisonSettingsDataList.size() != 1) {
                throw new ApplicationException(String.format("More than one comparison settings data with id %s were found", comparisonSettingsSearchCriteria.getComparisonSettingsDataId()));
            }
            return comparisonSettingsDataList.get(0);
        } catch (IndexOutOfBoundsException ex) {
            throw new ApplicationException(String.format("Comparison Settings weren't found for comparison settings data with id %s", comparisonSettingsSearchCriteria.getComparisonSettingsDataId()));
        }
    }

    @Transactional
    public void createSharedComparisonSettingsConfig(CreateSharedComparisonConfigRequest createSharedComparisonConfigRequest, String organizationId) {
        log.debug("#createSharedComparisonSettingsConfig(CreateSharedComparisonConfigRequest createSharedComparisonConfigRequest, String organizationId): {}, {}", createSharedComparisonConfigRequest, organizationId);
        boolean batchMode = true;

        validateRequest(createSharedComparisonConfigRequest, organizationId, batchMode);

        ComparisonSettingsData comparisonSettingsData = new ComparisonSettingsData();
        // Organization, creation date and platform are set only here; update reuses the stored
        // record, so these three values keep their original values across updates.
        comparisonSettingsData.setOrganizationId(organizationId);
        comparisonSettingsData.setCreationDate(new Date());
        comparisonSettingsData.setPlatform(createSharedComparisonConfigRequest.getPlatform());
        // Fills title and options and serializes them, so the data record is complete before its
        // id is copied into each new row.
        fillComparisonSettingsData(createSharedComparisonConfigRequest, comparisonSettingsData);

        // This call mutates the request's lists (clears or pads them with null), so the request
        // should not be reused afterwards.
        List<ComparisonSettings> comparisonSettingsList = createComparisonSettingsList(
                createSharedComparisonConfigRequest,
                comparisonSettingsData,
                organizationId,
                batchMode
        );

        // The data record goes in first; each row built above already carries
        // comparisonSettingsData.getId() and refers to it.
        comparisonSettingsDao.insertComparisonSettingsData(comparisonSettingsData, batchMode);
        for (ComparisonSettings comparisonSettings : comparisonSettingsList) {
            comparisonSettingsDao.insert(comparisonSettings, batchMode);
        }
    }

    @Transactional
    public void updateSharedComparisonSettingsConfig(UpdateSharedComparisonConfigRequest updateSharedComparisonConfigRequest, String organizationId) {
        log.debug("#updateSharedComparisonSettingsConfig(UpdateSharedComparisonConfigRequest updateSharedComparisonConfigRequest, String organizationId): {}, {}", updateSharedComparisonConfigRequest, organizationId);
        boolean batchMode = true;

        validateRequest(updateSharedComparisonConfigRequest, organizationId, batchMode);

        // The lookup is scoped by organization, so an id belonging to another organization behaves
        // like a missing one and raises the error below.
        ComparisonSettingsData comparisonSettingsData = comparisonSettingsDao.selectComparisonSettingsDataById(updateSharedComparisonConfigRequest.getId(), organizationId, batchMode);
        if (comparisonSettingsData == null) {
            throw new ApplicationException(String.format("Cannot find ComparisonSettingsData by id %s", updateSharedComparisonConfigRequest.getId()));
        }

        // Collects every row currently linked to this configuration, whatever its key, so none of
        // the old combinations survive the update.
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(organizationId);
        comparisonSettingsSearchCriteria.setComparisonSettingsDataId(comparisonSettingsData.getId());
        List<ComparisonSettings> linkedComparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);
        // Deleting before createComparisonSettingsList reads existing keys lets an update resubmit
        // its own keys without tripping the already-exists check. Moving this after that call
        // would make any unchanged key look like a duplicate.
        comparisonSettingsDao.deleteByIds(Utils.getValuesList(linkedComparisonSettingsList, ComparisonSettings::getId), batchMode);

        // Overwrites title and options on the loaded record while keeping its id, creation date
        // and platform.
        fillComparisonSettingsData(updateSharedComparisonConfigRequest, comparisonSettingsData);
        List<ComparisonSettings> comparisonSettingsList = createComparisonSettingsList(
                updateSharedComparisonConfigRequest,
                comparisonSettingsData,
                organizationId,
                batchMode
        );

        // Within the transaction, the record update and the re-insert of rows complete the
        // replacement started by the delete above.
        comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
        for (ComparisonSettings comparisonSettings : comparisonSettingsList) {
            comparisonSettingsDao.insert(comparisonSettings, batchMode);
        }
    }

    @Transactional
    public void deleteSharedComparisonSettingsConfig(List<String> ids, String organizationId) {
        log.debug("#deleteSharedComparisonSettingsConfig(List<String> ids, String organizationId): {}, {}", ids, organizationId);
        boolean batchMode = false;

        // Selecting by ids and organization first acts as the existence and ownership filter.
        List<ComparisonSettingsData> comparisonSettingsDataList = comparisonSettingsDao.selectComparisonSettingsDataByIds(ids, organizationId, batchMode);
        // The argument is reassigned to the found ids only. For example, ids [a, b, x] where only
        // a and b exist for this organization delete just a and b.
        ids = Utils.getValuesList(comparisonSettingsDataList, ComparisonSettingsData::getId);                                       // remove not existing
        comparisonSettingsDao.deleteComparisonSettingsDataByIds(ids, batchMode);
    }

    /**
     * Builds a zip of two CSVs for the whole organization: one line per key row, and one line per
     * distinct configuration with all its options.
     */
    public byte[] buildComparisonSettingsReport(String organizationId) {
        log.debug("#buildComparisonSettingsReport(String organizationId): {}", organizationId);
        boolean batchMode = false;

        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(organizationId);
        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        // Ids are gathered into a set first, so each referenced test case is queried once even
        // when many rows share it.
        testCaseSearchCriteria.setTestCaseIds(new ArrayList<>(Utils.getValuesSet(comparisonSettingsList, ComparisonSettings::getTestCaseId)));
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, TestCase::getId);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(Utils.getValuesSet(comparisonSettingsList, ComparisonSettings::getIntegrationObjectId)));
        // Only non-deleted integration objects with their object data are loaded. A row pointing
        // at a deleted object gets an empty integration object cell in the report.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        Map<String, IntegrationObject> integrationObjectMap = Utils.buildIdToObjectMap(
                integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode),
                IntegrationObject::getId
        );

        // Many rows share one data record; keying by data id collapses them to one entry per
        // configuration for the second CSV.
        Map<String, ComparisonSettingsData> comparisonSettingsDataIdToComparisonSettingsData = Utils.buildMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId,
                ComparisonSettings::getComparisonSettingsData
        );

        // The pattern yields names like comparison-configurations-20240101-120000.csv. The two
        // entries format their own new Date(), so their stamps may differ by a second.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        ByteArrayOutputStream baos = null;
        ZipOutputStream zipOut = null;
        try {
            baos = new ByteArrayOutputStream();
            zipOut = new ZipOutputStream(baos);
            zipOut.putNextEntry(new ZipEntry(String.format("comparison-configuration-mapping-%s.csv", dateFormat.format(new Date()))));
            // The mapping CSV sorts comparisonSettingsList in place before writing.
            zipOut.write(buildComparisonSettingsReport(comparisonSettingsList, testCaseMap, integrationObjectMap));
            zipOut.closeEntry();

            zipOut.putNextEntry(new ZipEntry(String.format("comparison-configurations-%s.csv", dateFormat.format(new Date()))));
            // The map values are copied into a fresh list because the report method sorts its
            // argument in place.
            zipOut.write(buildComparisonSettingsDataReport(new ArrayList<>(comparisonSettingsDataIdToComparisonSettingsData.values())));
            zipOut.closeEntry();

            // finish() writes the zip's central directory into baos; reading the bytes before it
            // would give an incomplete archive.
            zipOut.finish();
            return baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while building comparison settings report.\n", ex);
            throw new ApplicationException("Error occurred while building comparison settings report: " + ex.getMessage(), ex);
        } finally {
            // The streams are closed quietly in finally, so a close failure cannot mask the result
            // or the original exception.
            IOUtils.closeQuietly(zipOut);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Shared by create and update, which both pass their request here. Checks run in this order:
     * platform present, title non-empty, at least one key list non-empty, platform agreement of
     * test cases and integration objects, dynamic property names, and run-step settings. The first
     * failing check throws.
     */
    private void validateRequest(CreateSharedComparisonConfigRequest createSharedComparisonConfigRequest, String organizationId, boolean batchMode) {
        if (createSharedComparisonConfigRequest.getPlatform() == null) {
            throw new ApplicationException("Platform should not be null");
        }

        if (StringUtils.isEmpty(createSharedComparisonConfigRequest.getTitle())) {
            throw new ApplicationException("Title should not be empty");
        }

        // For example, messages [M1] with the other three lists empty passes, while all four empty
        // fails, because the configuration would have no key to attach to.
        if (CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getMessages()) &&
                CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getPartners()) &&
                CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getTestCaseIds()) &&
                CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getIntegrationObjectIds())
        ) {
            throw new ApplicationException("At least one of Messages, Partners, Test Cases or Integration objects should not be empty");
        }

        // This check runs only when test cases or integration objects are given, since messages
        // and partners carry no platform.
        if (CollectionUtils.isNotEmpty(createSharedComparisonConfigRequest.getTestCaseIds()) ||
                CollectionUtils.isNotEmpty(createSharedComparisonConfigRequest.getIntegrationObjectIds())
        ) {
            // The allowed agents are this organization's agents on the requested platform; an
            // attached item passes only if its agent id is among them.
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setPlatforms(Collections.singletonList(createSharedComparisonConfigRequest.getPlatform()));
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
            List<String> agentIdsRelatedToNeededPlatform = Utils.getValuesList(agents, Agent::getId);

            StringBuilder errorBuilder = new StringBuilder();
            if (CollectionUtils.isNotEmpty(createSharedComparisonConfigRequest.getTestCaseIds())) {
                TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
                testCaseSearchCriteria.setTestCaseIds(createSharedComparisonConfigRequest.getTestCaseIds());
                // Ids that match no test case are not reported here; only found test cases whose
                // agent is off-platform are collected.
                List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
                List<TestCase> testCasesRelatedToAnotherPlatform = new ArrayList<>();
                for (TestCase testCase : testCases) {
                    // A test case's agent comes from its deserialized additional data, whereas an
                    // integration object exposes its agent id directly below.
                    String agentId = testCase.getDeserializedAdditionalData().getAgentId();
                    if (!agentIdsRelatedToNeededPlatform.contains(agentId)) {
                        testCasesRelatedToAnotherPlatform.add(testCase);
                    }
                }
                if (CollectionUtils.isNotEmpty(testCasesRelatedToAnotherPlatform)) {
                    errorBuilder.append(String.format("All attached test cases must relate to %s platform. But the following test cases belong to another platform:\n", createSharedComparisonConfigRequest.getPlatform()));
                    errorBuilder.append(StringUtils.join(Utils.getValuesList(testCasesRelatedToAnotherPlatform, TestCase::getEnhancedTitle), ",\n"));
                    errorBuilder.append("\n");
                }
            }
            if (CollectionUtils.isNotEmpty(createSharedComparisonConfigRequest.getIntegrationObjectIds())) {
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(createSharedComparisonConfigRequest.getIntegrationObjectIds());
                // This search sets no deleted flag, unlike the read paths, so its results depend
                // on the criteria defaults.
                List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
                List<IntegrationObject> integrationObjectsRelatedToAnotherPlatform = new ArrayList<>();
                for (IntegrationObject integrationObject : integrationObjects) {
                    if (!agentIdsRelatedToNeededPlatform.contains(integrationObject.getAgentId())) {
                        integrationObjectsRelatedToAnotherPlatform.add(integrationObject);
                    }
                }
                if (CollectionUtils.isNotEmpty(integrationObjectsRelatedToAnotherPlatform)) {
                    errorBuilder.append(String.format("All attached integration objects must relate to %s platform. But the following integration objects belong to another platform:\n", createSharedComparisonConfigRequest.getPlatform()));
                    errorBuilder.append(StringUtils.join(Utils.getValuesList(integrationObjectsRelatedToAnotherPlatform, IntegrationObject::getTitle), ",\n"));
                    errorBuilder.append("\n");
                }
            }

            // Both platform errors are gathered first and thrown together, so one message lists
            // off-platform test cases and integration objects at once.
            String errorMessage = errorBuilder.toString();
            if (StringUtils.isNotEmpty(errorMessage)) {
                throw new ApplicationException(errorMessage);
            }
        }

        if(!createSharedComparisonConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage().isEmpty()) {
            // Every property is checked before anything is thrown, so all bad entries are reported
            // in one exception rather than just the first.
            Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true,
                    "Additional dynamic properties are not valid:\n");
            for (int dynamicPropertyInd = 0; dynamicPropertyInd < createSharedComparisonConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage().size(); dynamicPropertyInd++) {
                DynamicProperty dynamicProperty = createSharedComparisonConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage().get(dynamicPropertyInd);

                // Positions in the message are 1-based. If the third property has a blank
                // namespace, the message reads "Property 3 has empty name or namespace".
                validator.requireObjectMatchesCriteria(dynamicProperty,
                        prop -> StringUtils.isNotBlank(dynamicProperty.getName()) && StringUtils.isNotBlank(dynamicProperty.getNamespace()),
                        String.format("Property %d has empty name or namespace", dynamicPropertyInd + 1));

            }
            validator.throwIfAtLeastOneErrorRegistered();
        }

        // Checks that the run-steps strategy, filter and finishing-only flag fit together. It runs
        // last, so earlier rule failures take precedence in the error shown.
        TestConfigurationUtils.validateRunStepsSelectionStrategy(
                createSharedComparisonConfigRequest.getRunStepsSelectionStrategy(),
                createSharedComparisonConfigRequest.getRunStepsFilter(),
                createSharedComparisonConfigRequest.isUseOnlyFinishingRunSteps()
        );
    }

    /**
     * Copies the title and every option from the request into the record's deserialized additional
     * data. Collection item expressions are first converted into identification rules.
     */
    private void fillComparisonSettingsData(CreateSharedComparisonConfigRequest createSharedComparisonConfigRequest, ComparisonSettingsData comparisonSettingsData) {
        comparisonSettingsData.setTitle(createSharedComparisonConfigRequest.getTitle());
        ComparisonSettingsData.AdditionalData deserializedAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();
        deserializedAdditionalData.setComparisonStrategyType(createSharedComparisonConfigRequest.getComparisonStrategyType());
        deserializedAdditionalData.setEdiFunctionalGroupCorrelationKey(createSharedComparisonConfigRequest.getEdiFunctionalGroupCorrelationKey());
        deserializedAdditionalData.setEdiMessageCorrelationKey(createSharedComparisonConfigRequest.getEdiMessageCorrelationKey());
        deserializedAdditionalData.setItemIgnoreExpressions(createSharedComparisonConfigRequest.getItemIgnoreExpressions());
        deserializedAdditionalData.setMessagePropertiesIgnoreExpressions(createSharedComparisonConfigRequest.getMessagePropertiesIgnoreExpressions());
        deserializedAdditionalData.setOrderExpressions(createSharedComparisonConfigRequest.getOrderExpressions());
        deserializedAdditionalData.setUseExpectedMessageEncodingDuringComparison(createSharedComparisonConfigRequest.isUseExpectedMessageEncodingDuringComparison());
        deserializedAdditionalData.setUseAlphaNumericOrderNumber(createSharedComparisonConfigRequest.isUseAlphaNumericOrderNumber());
        deserializedAdditionalData.setDontCalculateOrderNumberForSingleEntry(createSharedComparisonConfigRequest.isDontCalculateOrderNumberForSingleEntry());
        deserializedAdditionalData.setIgnoreXmlAttributes(createSharedComparisonConfigRequest.isIgnoreXmlAttributes());
        deserializedAdditionalData.setTrimWhitespacesInXmlBeforeComparison(createSharedComparisonConfigRequest.isTrimWhitespacesInXmlBeforeComparison());
        deserializedAdditionalData.setTestWithMockData(createSharedComparisonConfigRequest.isTestWithMockData());
        deserializedAdditionalData.setAdditionalMessagePropertiesToSendWithTestMessage(createSharedComparisonConfigRequest.getAdditionalMessagePropertiesToSendWithTestMessage());
        deserializedAdditionalData.setRunStepsSelectionStrategy(createSharedComparisonConfigRequest.getRunStepsSelectionStrategy());
        deserializedAdditionalData.setRunStepsFilter(createSharedComparisonConfigRequest.getRunStepsFilter());
        deserializedAdditionalData.setUseOnlyFinishingRunSteps(createSharedComparisonConfigRequest.isUseOnlyFinishingRunSteps());
        deserializedAdditionalData.setTestIFlowChain(createSharedComparisonConfigRequest.isTestIFlowChain());
        deserializedAdditionalData.setCollectionItemIdentificationRules(TestConfigurationUtils.createCollectionItemIdentificationRules(
                createSharedComparisonConfigRequest.getCollectionItemIdentificationExpressions()
        ));
        deserializedAdditionalData.setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(
                createSharedComparisonConfigRequest.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending()
        );
        deserializedAdditionalData.setValidateReceiverIntegration(createSharedComparisonConfigRequest.isValidateReceiverIntegration());
        // Must stay last. The options are set on the deserialized object, and serializing writes
        // them back into the record's stored form; a setter placed after this would not be
        // persisted by the later insert or update.
        comparisonSettingsData.serializeAdditionalData();
    }

    /**
     * Collects the keys of every row in the organization, across all configurations. A key
     * combination can therefore belong to only one shared configuration per organization.
     */
    private List<ComparisonSettings.Key> getExistingComparisonSettingsKeys(String organizationId, boolean batchMode) {
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(organizationId);
        List<ComparisonSettings> existingComparisonSettingsList = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, batchMode);

        List<ComparisonSettings.Key> existingComparisonSettingsKeys = new ArrayList<>();
        for (ComparisonSettings existingComparisonSettings : existingComparisonSettingsList) {
            existingComparisonSettingsKeys.add(existingComparisonSettings.getComparisonSettingsKey());
        }
        return existingComparisonSettingsKeys;
    }

    /**
     * Expands the request into rows for every combination of message × partner × test case ×
     * integration object, checking each against stored keys.
     */
    private List<ComparisonSettings> createComparisonSettingsList(
            CreateSharedComparisonConfigRequest createSharedComparisonConfigRequest,
            ComparisonSettingsData comparisonSettingsData,
            String organizationId,
            boolean batchMode
    ) {
        List<ComparisonSettings.Key> existingComparisonSettingsKeys = getExistingComparisonSettingsKeys(organizationId, batchMode);

        List<ComparisonSettings> comparisonSettingsList = new ArrayList<>();
        // When test case ids are present, messages and partners are discarded, so test-case rows
        // carry null for both. With test cases [T1, T2], messages [M1] and no integration objects,
        // the result is 2 rows: (null, null, T1, null) and (null, null, T2, null).
        if (CollectionUtils.isNotEmpty(createSharedComparisonConfigRequest.getTestCaseIds())) {
            createSharedComparisonConfigRequest.getMessages().clear();
            createSharedComparisonConfigRequest.getPartners().clear();
        }
        // An empty list is padded with a single null so its loop still runs once. With messages
        // [M1, M2], no partners, no test cases and integration objects [IO1], this gives 2×1×1×1 =
        // 2 rows with null partner and test case. The lists must therefore be non-null and
        // mutable.
        if (CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getMessages())) {
            createSharedComparisonConfigRequest.getMessages().add(null);
        }
        if (CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getPartners())) {
            createSharedComparisonConfigRequest.getPartners().add(null);
        }
        if (CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getTestCaseIds())) {
            createSharedComparisonConfigRequest.getTestCaseIds().add(null);
        }
        if (CollectionUtils.isEmpty(createSharedComparisonConfigRequest.getIntegrationObjectIds())) {
            createSharedComparisonConfigRequest.getIntegrationObjectIds().add(null);
        }
        for (String message : createSharedComparisonConfigRequest.getMessages()) {
            for (String partner : createSharedComparisonConfigRequest.getPartners()) {
                for (String testCaseId : createSharedComparisonConfigRequest.getTestCaseIds()) {
                    for (String integrationObjectId : createSharedComparisonConfigRequest.getIntegrationObjectIds()) {
                        createComparisonSettings(
                                comparisonSettingsData,
                                existingComparisonSettingsKeys,
                                message,
                                partner,
                                testCaseId,
                                integrationObjectId,
                                organizationId,
                                comparisonSettingsList
                        );
                    }
                }
            }
        }

        return comparisonSettingsList;
    }

    /**
     * Builds one row for a key combination and links it to the configuration by data id. It throws
     * on the first collision with a stored key, aborting the whole create or update before any
     * insert.
     */
    private void createComparisonSettings(
            ComparisonSettingsData comparisonSettingsData,
            List<ComparisonSettings.Key> existingComparisonSettingsKeys,
            String message,
            String partner,
            String testCaseId,
            String integrationObjectId,
            String organizationId,
            List<ComparisonSettings> comparisonSettingsList
    ) {
        ComparisonSettings comparisonSettings = new ComparisonSettings();
        comparisonSettings.setIntegrationObjectId(integrationObjectId);
        comparisonSettings.setMessage(message);
        comparisonSettings.setPartner(partner);
        comparisonSettings.setTestCaseId(testCaseId);
        comparisonSettings.setComparisonSettingsDataId(comparisonSettingsData.getId());
        comparisonSettings.setOrganizationId(organizationId);

        ComparisonSettings.Key comparisonSettingsKey = comparisonSettings.getComparisonSettingsKey();
        // The comparison is made only against keys already stored, not against rows built earlier
        // in this same call.
        if (existingComparisonSettingsKeys.contains(comparisonSettingsKey)) {
            throw new ApplicationException(String.format("Comparison settings for %s already exists", comparisonSettingsKey.toString()));
        } else {
            comparisonSettingsList.add(comparisonSettings);
        }
    }

    /**
     * Turns flat rows into one ComparisonSettingsData per data id, filling in messages, partners
     * and short info for test cases and integration objects. Lookups are done in two bulk queries
     * rather than one per row.
     */
    private List<ComparisonSettingsData> getSharedComparisonConfigDtoList(List<ComparisonSettings> comparisonSettingsList, String organizationId, boolean batchMode) {

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(Utils.getValuesSet(comparisonSettingsList, ComparisonSettings::getIntegrationObjectId)));
        integrationObjectSearchCriteria.setInitObjectData(true);
        // Deleted integration objects are excluded, so rows pointing at them are skipped with a
        // warning in the loop below.
        integrationObjectSearchCriteria.setDeleted(false);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        Map<String, IntegrationObject> integrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, IntegrationObject::getId);

        // Each multi-value map has one list per data id, holding one value per row, so a
        // configuration's list lengths equal its row count.
        Map<String, List<String>> comparisonSettingsDataIdToIntegrationObjectIdsMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId,
                ComparisonSettings::getIntegrationObjectId
        );

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(new ArrayList<>(Utils.getValuesSet(comparisonSettingsList, ComparisonSettings::getTestCaseId)));
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, TestCase::getId);

        Map<String, List<String>> comparisonSettingsDataIdToTestCaseIdsMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId,
                ComparisonSettings::getTestCaseId
        );

        Map<String, List<String>> comparisonSettingsDataIdToMessagesMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId,
                ComparisonSettings::getMessage
        );

        Map<String, List<String>> comparisonSettingsDataIdToPartnersMap = Utils.buildMultiValueMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId,
                ComparisonSettings::getPartner
        );

        // Many rows point at the same data record; this keeps one record per data id, and that
        // record is the object that gets filled and returned.
        Map<String, ComparisonSettingsData> comparisonSettingsDataMap = Utils.buildMapFromList(
                comparisonSettingsList,
                ComparisonSettings::getComparisonSettingsDataId,
                ComparisonSettings::getComparisonSettingsData
        );


        List<ComparisonSettingsData> sharedComparisonConfigDtoList = new ArrayList<>();
        for (Map.Entry<String, ComparisonSettingsData> entry : comparisonSettingsDataMap.entrySet()) {
            String id = entry.getKey();
            ComparisonSettingsData comparisonSettingsData = entry.getValue();

            comparisonSettingsData.setMessages(
                    comparisonSettingsDataIdToMessagesMap.getOrDefault(id, new ArrayList<>())
            );
            // remove(null) drops the first null value. Rows get null here when messages were left
            // empty or cleared at creation.
            comparisonSettingsData.getMessages().remove(null);

            comparisonSettingsData.setPartners(
                    comparisonSettingsDataIdToPartnersMap.getOrDefault(id, new ArrayList<>())
            );
            comparisonSettingsData.getPartners().remove(null);

            List<String> testCaseIds = comparisonSettingsDataIdToTestCaseIdsMap.getOrDefault(id, new ArrayList<>());
            List<ComparisonSettingsData.TestCaseShortInfo> sharedComparisonConfigDtoTestCaseShortInfoList = new ArrayList<>();
            for (String testCaseId : testCaseIds) {
                TestCase testCase = testCaseMap.get(testCaseId);
                // A test case referenced by a row but not returned by the search is logged and
                // left out, so the DTO lists only test cases that still resolve.
                if (testCase == null) {
                    log.warn("Test case with id {} is not found", testCaseId);
                    continue;
                }
                sharedComparisonConfigDtoTestCaseShortInfoList.add(
                        new ComparisonSettingsData.TestCaseShortInfo(testCase.getId(), testCase.getEnhancedTitle())
                );
            }
            comparisonSettingsData.setTestCases(sharedComparisonConfigDtoTestCaseShortInfoList);

            List<String> integrationObjectIds = comparisonSettingsDataIdToIntegrationObjectIdsMap.getOrDefault(id, new ArrayList<>());
            List<ComparisonSettingsData.IntegrationObjectShortInfo> sharedComparisonConfigDtoIntegrationObjectShortInfoList = new ArrayList<>();
            for (String integrationObjectId : integrationObjectIds) {
                IntegrationObject integrationObject = integrationObjectMap.get(integrationObjectId);
                if (integrationObject == null) {
                    log.warn("Integration object with id {} is not found", integrationObjectId);
                    continue;
                }
                sharedComparisonConfigDtoIntegrationObjectShortInfoList.add(
                        new ComparisonSettingsData.IntegrationObjectShortInfo(integrationObject.getId(), integrationObject.getEntityTitle())
                );
            }
            comparisonSettingsData.setIntegrationObjects(sharedComparisonConfigDtoIntegrationObjectShortInfoList);

            sharedComparisonConfigDtoList.add(comparisonSettingsData);
        }
        return sharedComparisonConfigDtoList;
    }

    /**
     * Produces the six cells of one mapping CSV line, in the same order as the header in
     * buildComparisonSettingsReport. Missing test cases or integration objects become empty
     * strings.
     */
    public List<String> getFieldValuesList(
            ComparisonSettings comparisonSettings,
            TestCase testCase,
            IntegrationObject integrationObject,
            boolean wrapByDoubleQuotes
    ) {
        List<String> values = new ArrayList<>();
        // Message and partner may be null; StringUtils.join renders null elements as empty text,
        // so those cells come out blank.
        values.add(comparisonSettings.getMessage());
        values.add(comparisonSettings.getPartner());
        if (testCase != null) {
            values.add(testCase.getEnhancedTitle());
        } else {
            values.add("");
        }
        if (integrationObject != null) {
            values.add(integrationObject.getEntityTitle());
        } else {
            values.add("");
        }
        // Assumes each row carries its loaded data record, since its title is read without a null
        // check.
        values.add(comparisonSettings.getComparisonSettingsData().getTitle());

        values.add(comparisonSettings.getComparisonSettingsDataId());

        return values;
    }

    /**
     * Produces the 23 cells of one configuration CSV line, in the header's order. Adding or moving
     * a value here needs the same change in the header string, or columns will shift.
     */
    public List<String> getFieldValuesList(
            ComparisonSettingsData comparisonSettingsData,
            boolean wrapByDoubleQuotes
    ) {
        ComparisonSettingsData.AdditionalData comparisonSettingsDataAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();

        List<String> values = new ArrayList<>();
        values.add(comparisonSettingsData.getId());
        values.add(comparisonSettingsData.getTitle());
        // A missing platform becomes an empty cell, and the creation date is formatted as e.g.
        // 2024-01-31 14:05:09.
        values.add(comparisonSettingsData.getPlatform() != null ? comparisonSettingsData.getPlatform().name() : "");
        values.add(IrtUtils.getFormattedDate(comparisonSettingsData.getCreationDate(), "yyyy-MM-dd HH:mm:ss"));
        // The comparison strategy type and, below, the run-steps selection strategy are read with
        // .name() and no null guard, so both must be set on stored records.
        values.add(comparisonSettingsDataAdditionalData.getComparisonStrategyType().name());
        values.add(comparisonSettingsDataAdditionalData.getEdiFunctionalGroupCorrelationKey());
        values.add(comparisonSettingsDataAdditionalData.getEdiMessageCorrelationKey());

        // Each stored expression string is split into a list and re-joined with ", ". If a value
        // splits into [a, b], the cell becomes a, b, wrapped in quotes when requested.
        List<String> itemIgnoreExpressions = TestConfigurationUtils.splitExpressions(comparisonSettingsDataAdditionalData.getItemIgnoreExpressions());
        List<String> messagePropertiesIgnoreExpressions = TestConfigurationUtils.splitExpressions(comparisonSettingsDataAdditionalData.getMessagePropertiesIgnoreExpressions());
        List<String> orderExpressions = TestConfigurationUtils.splitExpressions(comparisonSettingsDataAdditionalData.getOrderExpressions());
        // Quoting keeps any ';' inside the joined expressions from splitting the cell, since ';'
        // is the report's separator.
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(itemIgnoreExpressions, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(messagePropertiesIgnoreExpressions, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(orderExpressions, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(comparisonSettingsDataAdditionalData.getCollectionItemIdentificationExpressionsStrings(), ", "), wrapByDoubleQuotes));

        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isUseExpectedMessageEncodingDuringComparison()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isUseAlphaNumericOrderNumber()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isDontCalculateOrderNumberForSingleEntry()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isIgnoreXmlAttributes()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isTrimWhitespacesInXmlBeforeComparison()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isTestWithMockData()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isValidateReceiverIntegration()));
        values.add(comparisonSettingsDataAdditionalData.getRunStepsSelectionStrategy().name());
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(comparisonSettingsDataAdditionalData.getRunStepsFilter(), ", "), wrapByDoubleQuotes));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isUseOnlyFinishingRunSteps()));
        values.add(String.valueOf(comparisonSettingsDataAdditionalData.isTestIFlowChain()));

        return values;
    }

    /**
     * With wrap true, the value x becomes "x"; with wrap false, it is returned unchanged.
     */
    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        return wrap ? "\"" + value + "\""  : value;
    }

    private byte[] buildComparisonSettingsReport(
            List<ComparisonSettings> comparisonSettingsList,
            Map<String, TestCase> testCaseMap,
            Map<String, IntegrationObject> integrationObjectIdToIntegrationObjectMap
    ) {
        // Sorts the caller's list in place by message, then partner, with nulls first. Rows (M1,
        // P2), (null, P1), (M1, null) come out as (null, P1), (M1, null), (M1, P2).
        comparisonSettingsList.sort(Comparator.comparing(ComparisonSettings::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ComparisonSettings::getPartner, Comparator.nullsFirst(Comparator.naturalOrder())));
        // The leading sep=; line tells spreadsheet tools such as Excel that ';' is the column
        // separator.
        StringBuilder comparisonSettingsReport = new StringBuilder("sep=;\n");
        comparisonSettingsReport
                .append("Message;Partner;Test case;Integration object;Comparison configuration title;Comparison configuration id")
                .append("\n");
        for (ComparisonSettings comparisonSettings : comparisonSettingsList) {
            comparisonSettingsReport
                    .append(StringUtils.join(getFieldValuesList(
                            comparisonSettings,
                            testCaseMap.getOrDefault(comparisonSettings.getTestCaseId(), null),
                            integrationObjectIdToIntegrationObjectMap.getOrDefault(comparisonSettings.getIntegrationObjectId(), null),
                            true
                    ), ";"))
                    .append("\n");
        }
        return comparisonSettingsReport.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] buildComparisonSettingsDataReport(List<ComparisonSettingsData> comparisonSettingsDataList) {
        // Configurations are ordered by title, with untitled ones first; the list passed in is a
        // copy, so sorting it does not affect the caller's map.
        comparisonSettingsDataList.sort(Comparator.comparing(ComparisonSettingsData::getTitle, Comparator.nullsFirst(Comparator.naturalOrder())));
        StringBuilder comparisonSettingsDataReport = new StringBuilder("sep=;\n");
        comparisonSettingsDataReport
                .append("Id;Title;Platform;Creation date;Comparison strategy type;Edi functional group correlation key;Edi message correlation key;Item ignore expressions;Message properties ignore expressions;Order expressions;Used collection item identification expressions;Use expected message encoding during comparison;Use alpha numeric order number;Don't calculate order number for single entry;Ignore XML attributes;Trim whitespaces in XML before comparison;Test with mock data;Don't skip adapter-specific properties by default during message sending;Validate receiver integration;Run steps selection strategy;Run steps filter;Use only finishing run steps;Test IFlow chain")
                .append("\n");
        for (ComparisonSettingsData comparisonSettingsData : comparisonSettingsDataList) {
            // Each line passes true for quoting, so the multi-value columns are always wrapped in
            // double quotes.
            comparisonSettingsDataReport.append(StringUtils.join(getFieldValuesList(comparisonSettingsData, true), ";")).append("\n");
        }
        return comparisonSettingsDataReport.toString().getBytes(StandardCharsets.UTF_8);
    }
}
