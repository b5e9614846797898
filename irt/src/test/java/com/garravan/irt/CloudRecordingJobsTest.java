package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntry;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntryItem;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The recording and testing jobs of a CPI iFlow against the cloud stand-in. Recording requests
 * are licence-gated: they are put in through the DAO and started where RecordingRequestService
 * hands them on after its check (direct:startRecordingRequests).
 */
class CloudRecordingJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private RecordingRequestDao recordingRequestDao;
    @Autowired
    private ProducerTemplate producerTemplate;

    /** J07: starting a recording request sets the iFlow's log level to trace, so its next message is traced. */
    @Test
    void j07RecordingTracesTheIFlow() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J07");
        record(agent, "J07_Orders", "/j07/orders");
        String guid = CloudStandInSupport.send("/j07/orders", "<order/>", Map.of())
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        assertThat(CloudStandInSupport.call("GET", "/api/v1/MessageProcessingLogs('" + guid + "')", "").body()).contains("\"LogLevel\":\"TRACE\"");
    }

    /** An iFlow deployed on the stand-in, its integration object, and a started recording request of it. */
    private RecordingRequest record(Agent agent, String iFlow, String urlPath) {
        CloudStandInSupport.deployIFlow(iFlow + "Package", iFlow, urlPath);
        CpiIntegrationObjectData objectData = new CpiIntegrationObjectData();
        objectData.setExternalId(iFlow);
        objectData.setTechnicalName(iFlow);
        objectData.setDisplayedName(iFlow);
        objectData.setPackageName(iFlow + "Package");
        objectData.setDeployed(true);
        objectData.serializeAdditionalData();
        cpiIntegrationObjectDataMapper.insert(objectData);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(ORGANIZATION);
        integrationObject.setAgentId(agent.getId());
        integrationObject.setHash(objectData.getHash());
        integrationObject.setTitle(objectData.getTitle());
        integrationObject.setHcpObjectDataId(objectData.getId());
        integrationObject.setObjectData(objectData);
        integrationObject.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectDao.insert(integrationObject, false);

        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(ORGANIZATION);
        recordingRequest.setAgentObjectId(integrationObject.getId());
        recordingRequest.setAgentObject(integrationObject);
        recordingRequest.setCreationDate(new Date());
        recordingRequest.setCreatedBy("superUser");
        recordingRequest.setMessageCount(1);
        recordingRequest.getDeserializedAdditionalData().setAgentId(agent.getId());
        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
        recordingRequest.getDeserializedAdditionalData().setAgentObjectType(IntegrationObjectType.IFLOW);
        recordingRequest.serializeAdditionalData();
        recordingRequestDao.insert(recordingRequest, false);
        StartRecordingRequestEntry entry = new StartRecordingRequestEntry(agent);
        StartRecordingRequestEntryItem item = new StartRecordingRequestEntryItem(recordingRequest);
        item.getIntegrationObjectsToRecord().add(integrationObject);
        entry.getStartRecordingRequestEntryItems().add(item);
        producerTemplate.sendBodyAndHeader("direct:startRecordingRequests", List.of(entry), "batchMode", true);
        return recordingRequest;
    }
}
