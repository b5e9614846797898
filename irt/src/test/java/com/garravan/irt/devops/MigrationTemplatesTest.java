/*
 * Runs the data migration steps that seed and update channel templates, then exercises the
 * migration-template endpoints. These endpoints list the templates, run an XSLT template on a PI
 * channel XML, and generate a template from a message flow of a stored iFlow. Before each step
 * runs, the tests store its property flag as "false" for the organisation concerned. One test
 * creates its own organisation so that the SOAP step's update can be checked alone. An iFlow is
 * put in by writing its payload blob, then a tracked object that points to the blob by payload id.
 * For the parameter test, a configuration object is also linked to the iFlow.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.migration.v2309.MigrationTemplatesInitialization;
import com.garravan.irt.dao.migration.v2311.AddProcessDirectSenderMigrationTemplate;
import com.garravan.irt.dao.migration.v2312.UpdateSoapMigrationTemplates;
import com.garravan.irt.dao.migration.v2402.AddSFTPMigrationTemplates;
import com.garravan.irt.dao.migration.v2405.UpdateProcessDirectSenderMigrationTemplate;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J60: the channel templates of the PI to CPI migration. The template steps (v2309 ... v2405) seed
 * and update the default templates from the classpath; a template is then run on a PI channel, and one
 * is generated from a message flow of an iFlow (put in through the DAO wrappers, as a licensed
 * synchronisation would) on the sender base template and run.
 */
class MigrationTemplatesTest extends JobTestBase {

    /**
     * A minimal SOAP receiver channel with component BS_ERP, channel CC_SOAP_Receiver and one
     * adapter attribute, XMBWS.TargetURL, whose value the SOAP template is expected to copy into
     * the address.
     */
    private static final String SOAP_RECEIVER_CHANNEL = "<CommunicationChannel><CommunicationChannelID><ComponentID>BS_ERP</ComponentID>"
        + "<ChannelID>CC_SOAP_Receiver</ChannelID></CommunicationChannelID><AdapterMetadata><Name>SOAP</Name></AdapterMetadata>"
        + "<Direction>Receiver</Direction><AdapterSpecificAttribute><Name>XMBWS.TargetURL</Name><Value>https://erp.example.com/orders</Value>"
        + "</AdapterSpecificAttribute></CommunicationChannel>";

    @Autowired
    private PropertyDao propertyDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private MigrationTemplateDao migrationTemplateDao;
    @Autowired
    private DataSource dataSource;
    /**
     * The template steps are injected as beans and run directly by the tests below, each with
     * process(false).
     */
    @Autowired
    private MigrationTemplatesInitialization v2309;
    @Autowired
    private AddProcessDirectSenderMigrationTemplate v2311;
    @Autowired
    private UpdateSoapMigrationTemplates v2312;
    @Autowired
    private AddSFTPMigrationTemplates v2402;
    @Autowired
    private UpdateProcessDirectSenderMigrationTemplate v2405;

    @Test
    void j60TemplateStepsSeedTheDefaultTemplatesThatMapAChannelToAMessageFlow() {
        // The five flag names, one per step in the order v2309 to v2405, are stored as "false" for
        // ORGANIZATION before the steps run.
        List.of("migrationTemplatesAreInitialized", "processDirectSenderMigrationTemplateIsAdded", "soapMigrationTemplatesAreUpdated",
            "sftpMigrationTemplatesAreAdded", "processDirectSenderMigrationTemplateIsUpdated")
            .forEach(name -> propertyDao.insert(Property.create(ORGANIZATION, name, "false"), false));
        // The steps run in version order, as the list gives them; the later update steps act on
        // templates the earlier ones add.
        for (DataMigration step : List.<DataMigration>of(v2309, v2311, v2312, v2402, v2405)) {
            step.process(false);
        }
        String token = signIn();

        // The template list sits under data.migrationTemplates, and the cast is unchecked.
        List<Map<String, Object>> templates = (List<Map<String, Object>>) data(call(HttpMethod.GET, "/api/migration/migration-templates", token, null))
            .get("migrationTemplates");
        // Seven default names are expected; contains allows further templates besides them.
        assertThat(templates).extracting(template -> template.get("name")).contains("http sender default", "undefined receiver default",
            "process-direct sender default", "soap receiver default", "retry for jms sender default", "sftp sender default", "sftp receiver default");
        // The SOAP receiver template is picked by name, and its XSLT is read from payloadAsString.
        String soapReceiver = (String) templates.stream().filter(template -> "soap receiver default".equals(template.get("name")))
            .findFirst().orElseThrow().get("payloadAsString");

        // Running it on the SOAP channel must give a request-reply message flow with SOAP as
        // component type, the channel's TargetURL as address, and a credentialName key.
        String messageFlow = (String) call(HttpMethod.POST, "/api/migration/migration-templates/run-xslt-template", token,
            Map.of("sourcePiChannelXml", SOAP_RECEIVER_CHANNEL, "xsltTemplate", soapReceiver)).get("data");
        assertThat(messageFlow).contains("<ExternalCallType>REQUEST_REPLY</ExternalCallType>", "<key>ComponentType</key>", "<value>SOAP</value>",
            "<key>address</key>", "<value>https://erp.example.com/orders</value>", "<key>credentialName</key>");
    }

    /** J60: the SOAP template step updates the SOAP receiver template of an organisation that has no SOAP sender template. */
    @Test
    void j60SoapTemplateStepUpdatesTheReceiverTemplateWhereNoSenderTemplateIs() {
        String organization = UUID.randomUUID().toString();
        // The organisation row is written with plain SQL first, because the template below refers
        // to it by organizationId.
        new JdbcTemplate(dataSource).update("INSERT INTO organization (id, name, active_until) VALUES (?, 'J60', TIMESTAMP '2000-01-01')", organization);
        MigrationTemplate receiver = new MigrationTemplate();
        receiver.setName("soap receiver default");
        receiver.setOrganizationId(organization);
        // The receiver template starts with an empty payload, and no SOAP sender template exists
        // for this organisation.
        receiver.setXsltPayload(new byte[0]);
        migrationTemplateDao.insert(receiver, false);
        propertyDao.insert(Property.create(organization, "soapMigrationTemplatesAreUpdated", "false"), false);

        // After the step, the payload must hold the updated SOAP receiver template text.
        v2312.process(false);

        // get(0) relies on the organisation having just the one template inserted above.
        assertThat(new String(migrationTemplateDao.selectMigrationTemplates(organization).get(0).getXsltPayload(), StandardCharsets.UTF_8))
            .contains("Receiver channel of a SOAP adapter");
    }

    @Test
    void j60TemplateGeneratedFromAMessageFlowPutsTheIFlowNameIntoItsAddress() {
        // The iFlow has a single HTTPS sender message flow, MessageFlow_1, with urlPath /orders.
        String iFlowId = iFlow("""
            <bpmn2:definitions xmlns:bpmn2="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:ifl="http:///com.sap.ifl.model/Ifl.xsd" id="Definitions_1">
              <bpmn2:collaboration id="Collaboration_1">
                <bpmn2:participant id="Participant_1" ifl:type="EndpointSender" name="Sender"/>
                <bpmn2:participant id="Participant_Process_1" ifl:type="IntegrationProcess" name="Integration Process" processRef="Process_1"/>
                <bpmn2:messageFlow id="MessageFlow_1" name="HTTPS" sourceRef="Participant_1" targetRef="StartEvent_1">
                  <bpmn2:extensionElements>
                    <ifl:property><key>direction</key><value>Sender</value></ifl:property>
                    <ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>
                    <ifl:property><key>urlPath</key><value>/orders</value></ifl:property>
                  </bpmn2:extensionElements>
                </bpmn2:messageFlow>
              </bpmn2:collaboration>
              <bpmn2:process id="Process_1" name="Integration Process">
                <bpmn2:startEvent id="StartEvent_1" name="Start"><bpmn2:messageEventDefinition/></bpmn2:startEvent>
              </bpmn2:process>
            </bpmn2:definitions>""");
        String token = signIn();

        // The template is generated from MessageFlow_1 and then run on the SOAP receiver channel.
        String template = (String) call(HttpMethod.POST, "/api/migration/migration-templates/generate-xslt-template", token,
            Map.of("iflowTrackedObjectId", iFlowId, "modelStepId", "MessageFlow_1")).get("data");
        String messageFlow = (String) call(HttpMethod.POST, "/api/migration/migration-templates/run-xslt-template", token,
            Map.of("sourcePiChannelXml", SOAP_RECEIVER_CHANNEL, "xsltTemplate", template)).get("data");

        // The result keeps HTTPS and the urlPath key, but the path becomes
        // /TEST_IFLOW_TECHNICAL_NAME instead of /orders, and the sender flow carries no
        // ExternalCallType.
        assertThat(messageFlow).contains("<key>ComponentType</key>", "<value>HTTPS</value>", "<key>urlPath</key>",
            "<value>/TEST_IFLOW_TECHNICAL_NAME</value>").doesNotContain("ExternalCallType");
    }

    @Test
    void j60TemplateGeneratedFromAMessageFlowNamesEachExternalParameterItRefersTo() {
        // The SFTP host value is built from two external parameter placeholders, SftpHost and
        // SftpPort.
        String iFlowId = iFlow("""
            <bpmn2:definitions xmlns:bpmn2="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:ifl="http:///com.sap.ifl.model/Ifl.xsd" id="Definitions_1">
              <bpmn2:collaboration id="Collaboration_1">
                <bpmn2:participant id="Participant_1" ifl:type="EndpointSender" name="Sender"/>
                <bpmn2:participant id="Participant_Process_1" ifl:type="IntegrationProcess" name="Integration Process" processRef="Process_1"/>
                <bpmn2:messageFlow id="MessageFlow_1" name="SFTP" sourceRef="Participant_1" targetRef="StartEvent_1">
                  <bpmn2:extensionElements>
                    <ifl:property><key>direction</key><value>Sender</value></ifl:property>
                    <ifl:property><key>ComponentType</key><value>SFTP</value></ifl:property>
                    <ifl:property><key>host</key><value>{{SftpHost}}:{{SftpPort}}</value></ifl:property>
                  </bpmn2:extensionElements>
                </bpmn2:messageFlow>
              </bpmn2:collaboration>
              <bpmn2:process id="Process_1" name="Integration Process">
                <bpmn2:startEvent id="StartEvent_1" name="Start"><bpmn2:messageEventDefinition/></bpmn2:startEvent>
              </bpmn2:process>
            </bpmn2:definitions>""");
        // The configuration object takes its name from buildNameForIFlowConfiguration applied to
        // the iFlow name Orders, and holds the values of both parameters as a JSON list.
        TrackedObject configuration = trackedObject(TrackedObjectType.CPI_IFLOW_CONFIGURATION, TrackedObject.buildNameForIFlowConfiguration("Orders"),
            "[{\"parameterKey\":\"SftpHost\",\"parameterValue\":\"sftp.example.com\",\"dataType\":\"xsd:string\"},"
                + "{\"parameterKey\":\"SftpPort\",\"parameterValue\":\"22\",\"dataType\":\"xsd:string\"}]");
        // The link from iFlow to configuration is what the generation below is expected to follow
        // to find the parameter values.
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(iFlowId, configuration.getId()), false);
        String token = signIn();

        String template = (String) call(HttpMethod.POST, "/api/migration/migration-templates/generate-xslt-template", token,
            Map.of("iflowTrackedObjectId", iFlowId, "modelStepId", "MessageFlow_1")).get("data");

        // The placeholder text is kept as it stands, and SftpHost is named along with its
        // configured value.
        assertThat(template).contains("<value>{{SftpHost}}:{{SftpPort}}</value>", "<name>SftpHost</name>", "<value>sftp.example.com</value>");
    }

    private String iFlow(String payload) {
        // Named Orders, the same name the configuration object is built from.
        return trackedObject(TrackedObjectType.CPI_IFLOW, "Orders", payload).getId();
    }

    private TrackedObject trackedObject(TrackedObjectType objectType, String name, String payload) {
        // The payload goes into the blob store first; the blob's id, read after the insert,
        // becomes the tracked object's payloadId.
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setOrganizationId(ORGANIZATION);
        blobStoreEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        blobStoreEntry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        blobStoreEntryDao.insert(blobStoreEntry);
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        // Every tracked object here uses the agent id a-cpi-1. A random group id puts each one in
        // its own group.
        trackedObject.setAgentId("a-cpi-1");
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(objectType);
        trackedObject.setName(name);
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }

    /**
     * Unwraps the data map of a response; the cast is unchecked.
     */
    private static Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }
}
