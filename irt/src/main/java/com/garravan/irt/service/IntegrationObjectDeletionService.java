/*
 * Deletes a group of integration objects of one organization, together with the records that refer
 * to them, in a single transaction. The ids passed in are first narrowed to the objects that the
 * organization-scoped search returns. Dependents are removed before the objects: test cases and
 * test runs go through their services, recordings are stopped through the recording service, and
 * monitoring steps, test case links, the objects and their object data go through DAOs. External
 * configuration store entries go last; their ids come from the objects loaded at the start, so the
 * earlier deletes do not affect which ids are collected.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunStepDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class IntegrationObjectDeletionService {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectDeletionService.class);
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final TestRunDao testRunDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao;
    private final TestCaseService testCaseService;
    private final TestRunService testRunService;
    private final IntegrationObjectService integrationObjectService;
    private final RecordingRequestService recordingRequestService;

    /**
     * Spring runs the whole method in one transaction when it is called through the Spring proxy,
     * so a runtime exception in any step rolls back the deletes already made.
     */
    @Transactional
    public void deleteWithRelatedObjects(List<String> integrationObjectsIds, String organizationId) {
        log.debug("#deleteWithRelatedObjects(List<String> integrationObjectsIds, String organizationId): {}, {}", integrationObjectsIds, organizationId);
        boolean batchMode = false;
        // A null or empty list returns at once, before any search or delete.
        if (CollectionUtils.isEmpty(integrationObjectsIds)) {
            return;
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectsIds);
        // Object data is requested because the loop below reads each pro object's concrete data
        // from these loaded objects.
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
        // Every later step works on the ids of the objects the search returned, not on the ids
        // passed in, so an id the search does not return is never deleted.
        integrationObjectsIds = Utils.getValuesList(integrationObjects, AbstractEntity::getId);

        // Test cases, recordings and test runs are found by querying with these ids, so these
        // lookups run before the integration objects and their test case links are deleted below.
        List<String> testCaseIds = testCaseDao.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(integrationObjectsIds, organizationId, batchMode);
        if (CollectionUtils.isNotEmpty(testCaseIds)) {
            testCaseService.deleteTestCases(testCaseIds, organizationId);
        }

        List<String> recordingRequestIds = recordingRequestDao.selectRecordingRequestIdsByAgentObjectIds(integrationObjectsIds, batchMode);
        if (CollectionUtils.isNotEmpty(recordingRequestIds)) {
            // Recordings tied to the objects are stopped through the service rather than deleted
            // here.
            recordingRequestService.stopRecording(recordingRequestIds, organizationId);
        }

        List<String> testRunIds = testRunDao.selectTestRunIdsByTestObjectIds(integrationObjectsIds, batchMode);
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            testRunService.deleteByIds(testRunIds, organizationId);
        }

        // Monitored message run steps that reference the objects are removed before the objects
        // themselves.
        cpiMonitoredMessageRunStepDao.deleteByIntegrationObjectIds(integrationObjectsIds, batchMode);

        // Links to test cases go first, then the objects they point to.
        integrationObjectDao.deleteLinkToTestCaseByTestObjectIds(integrationObjectsIds, batchMode);
        integrationObjectDao.deleteByIds(integrationObjectsIds, batchMode);

        List<String> proObjectDataIds = new ArrayList<>();
        List<String> hcpObjectDataIds = new ArrayList<>();
        List<ProIntegrationObjectData> proIntegrationObjectDataList = new ArrayList<>();

        // Each object adds to at most one list, and a pro object data id takes precedence. For
        // example, an object with both a pro and an hcp id adds only its pro id, and an object
        // with neither adds nothing.
        for (IntegrationObject integrationObject : integrationObjects) {
            if (integrationObject.getProObjectDataId() != null) {
                proObjectDataIds.add(integrationObject.getProObjectDataId());
                // The concrete pro data is kept so that its serialized sender module process id
                // can be collected below.
                proIntegrationObjectDataList.add(integrationObject.getConcreteObjectData(ProIntegrationObjectData.class));
            } else if (integrationObject.getHcpObjectDataId() != null) {
                hcpObjectDataIds.add(integrationObject.getHcpObjectDataId());
            }
        }
        proIntegrationObjectDataDao.deleteByIds(proObjectDataIds, batchMode);
        cpiIntegrationObjectDataDao.deleteByIds(hcpObjectDataIds, batchMode);

        // Entry ids come from three sources. For a pro object a and an hcp object b, the list
        // holds a's sender module process id, then the recording configuration ids of a and b,
        // then their test configuration ids.
        List<String> extConfigStoreEntriesIds = Utils.getValuesList(proIntegrationObjectDataList, ProIntegrationObjectData::getSerializedSenderModuleProcessId);
        extConfigStoreEntriesIds.addAll(Utils.getValuesList(integrationObjects, IntegrationObject::getRecordingConfigurationId));
        extConfigStoreEntriesIds.addAll(Utils.getValuesList(integrationObjects, IntegrationObject::getTestConfigurationId));
        externalConfigurationStoreEntryDao.deleteByIds(extConfigStoreEntriesIds, batchMode);
    }

    /**
     * Spring injects all twelve collaborators through this single constructor.
     */
    public IntegrationObjectDeletionService(
        final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        final TestCaseDao testCaseDao,
        final RecordingRequestDao recordingRequestDao,
        final TestRunDao testRunDao,
        final IntegrationObjectDao integrationObjectDao,
        final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
        final ProIntegrationObjectDataDao proIntegrationObjectDataDao,
        final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao,
        final TestCaseService testCaseService,
        final TestRunService testRunService,
        final IntegrationObjectService integrationObjectService,
        final RecordingRequestService recordingRequestService
    ) {
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.testCaseDao = testCaseDao;
        this.recordingRequestDao = recordingRequestDao;
        this.testRunDao = testRunDao;
        this.integrationObjectDao = integrationObjectDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.proIntegrationObjectDataDao = proIntegrationObjectDataDao;
        this.cpiMonitoredMessageRunStepDao = cpiMonitoredMessageRunStepDao;
        this.testCaseService = testCaseService;
        this.testRunService = testRunService;
        this.integrationObjectService = integrationObjectService;
        this.recordingRequestService = recordingRequestService;
    }
}
