/*
 * Checks the two simplified iFlow comparison endpoints on tracked objects and payloads inserted
 * through the DAO wrappers. One BPMN template with three placeholders is formatted into two
 * revisions that differ in chosen values, and each revision is stored as a payload blob and a CPI
 * iFlow tracked object in one random group. The first test compares whole objects and expects only
 * meaningful changes and metadata to surface, with the diagram and sequence references left out.
 * The second compares payloads by id for named elements and reads the diff lines grouped per
 * element.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J30: simplified comparison of two iFlow versions (StylesheetForSimplifyingIFlow.xsl) and of chosen
 * parts of them (StylesheetForSimplifyingIFlowParts.xsl). The versions, which a licensed
 * synchronisation would bring, are put in through the DAO wrappers.
 */
class SimplifiedIFlowComparisonTest extends JobTestBase {

    /**
     * The placeholders are, in order, the process's transactionTimeout value, the call activity's
     * script property and the x coordinate of the call activity's diagram bounds.
     */
    private static final String IFLOW = """
        <bpmn2:definitions xmlns:bpmn2="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:bpmndi="http://www.omg.org/spec/BPMN/20100524/DI"
            xmlns:dc="http://www.omg.org/spec/DD/20100524/DC" xmlns:ifl="http:///com.sap.ifl.model/Ifl.xsd" id="Definitions_1">
          <bpmn2:collaboration id="Collaboration_1" name="Default Collaboration">
            <bpmn2:participant id="Participant_1" ifl:type="EndpointSender" name="Sender"/>
            <bpmn2:messageFlow id="MessageFlow_1" name="HTTPS" sourceRef="Participant_1" targetRef="StartEvent_1">
              <bpmn2:extensionElements><ifl:property><key>urlPath</key><value>/orders</value></ifl:property></bpmn2:extensionElements>
            </bpmn2:messageFlow>
          </bpmn2:collaboration>
          <bpmn2:process id="Process_1" name="Integration Process">
            <bpmn2:extensionElements><ifl:property><key>transactionTimeout</key><value>%s</value></ifl:property></bpmn2:extensionElements>
            <bpmn2:startEvent id="StartEvent_1" name="Start"><bpmn2:outgoing>SequenceFlow_1</bpmn2:outgoing></bpmn2:startEvent>
            <bpmn2:callActivity id="CallActivity_1" name="Groovy Script 1">
              <bpmn2:extensionElements><ifl:property><key>script</key><value>%s</value></ifl:property></bpmn2:extensionElements>
              <bpmn2:incoming>SequenceFlow_1</bpmn2:incoming>
            </bpmn2:callActivity>
            <bpmn2:sequenceFlow id="SequenceFlow_1" sourceRef="StartEvent_1" targetRef="CallActivity_1"/>
          </bpmn2:process>
          <bpmndi:BPMNDiagram id="BPMNDiagram_1"><bpmndi:BPMNPlane id="BPMNPlane_1" bpmnElement="Collaboration_1">
            <bpmndi:BPMNShape id="BPMNShape_1" bpmnElement="CallActivity_1"><dc:Bounds height="60.0" width="100.0" x="%s" y="140.0"/></bpmndi:BPMNShape>
          </bpmndi:BPMNPlane></bpmndi:BPMNDiagram>
        </bpmn2:definitions>""";

    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;

    @Test
    void j30SimplifiedComparisonShowsTheChangedStepWithoutTheDrawing() {
        // A random group id keeps each test's two revisions in a group of their own.
        String group = UUID.randomUUID().toString();
        TrackedObject first = iFlow(group, 1, String.format(IFLOW, "30", "a.groovy", "300.0"));
        // Compared with the first revision, only the script (a.groovy to b.groovy) and the x
        // coordinate (300.0 to 420.0) change.
        TrackedObject second = iFlow(group, 2, String.format(IFLOW, "30", "b.groovy", "420.0"));
        // The script object has no payload, and the link from the second revision makes it a child
        // of that revision, which the expected resource line relies on.
        TrackedObject script = object(group + "-script", TrackedObjectType.SCRIPT, "b.groovy", 1, null);
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(second.getId(), script.getId()), false);

        // The newer revision is passed as firstObjectId, and the newVersion lines checked below
        // are its lines, since they contain b.groovy.
        Map<String, Object> report = data(call(HttpMethod.POST, "/api/tracked-object/compare/simplified-IFlow", signIn(),
            Map.of("firstObjectId", second.getId(), "secondObjectId", first.getId())));

        assertThat(report).containsEntry("diffExists", true);
        List<Map<String, Object>> newLines = (List<Map<String, Object>>) report.get("newVersion");
        // The script property is flattened to a property element keyed by its name and is marked
        // CHANGED.
        assertThat(newLines).anySatisfy(line -> assertThat(line).containsEntry("sourceLine", "<property key=\"script\">b.groovy</property>")
            .containsEntry("diffType", "CHANGED"));
        // The header is taken from name, package (swcName), version "1.0.2" for revision 2 and
        // changeBy; object() sets no change date and changedAt is expected to be empty.
        assertThat(newLines).extracting(line -> (String) line.get("sourceLine"))
            .contains("<simplifiedIFlow name=\"Flow_A\" package=\"PkgA\" version=\"1.0.2\" changedBy=\"dave\" changedAt=\"\">",
                "<resource name=\"b.groovy\"/>", "<property key=\"urlPath\">/orders</property>")
            .noneMatch(line -> line.contains("Bounds") || line.contains("incoming") || line.contains("outgoing"));
    }

    @Test
    void j30PartsComparisonGroupsTheLinesOfTheChosenElements() {
        String group = UUID.randomUUID().toString();
        TrackedObject first = iFlow(group, 1, String.format(IFLOW, "30", "a.groovy", "300.0"));
        // The revisions differ only in transactionTimeout, 30 and then 60.
        TrackedObject second = iFlow(group, 2, String.format(IFLOW, "60", "a.groovy", "300.0"));

        // This endpoint takes payload ids rather than tracked object ids.
        Map<String, Object> parts = data(call(HttpMethod.POST, "/api/tracked-object/compare/simplified-IFlow-parts", signIn(),
            Map.of("oldPayloadId", first.getPayloadId(), "newPayloadId", second.getPayloadId(),
                "elementNames", List.of("CallActivity_1", "Process_1|extensionElements"))));

        Map<String, List<Map<String, Object>>> newParts = (Map<String, List<Map<String, Object>>>) parts.get("newElementNameToDiffLinesMap");
        // The element is rendered with its id as the tag name; its incoming reference is left out,
        // which leaves three lines.
        assertThat(newParts.get("CallActivity_1")).extracting(line -> line.get("sourceLine"))
            .containsExactly("<CallActivity_1 name=\"Groovy Script 1\">", "<property key=\"script\">a.groovy</property>", "</CallActivity_1>");
        // Only the process's extension elements appear, carrying the new timeout of 60.
        assertThat(newParts.get("Process_1")).extracting(line -> line.get("sourceLine"))
            .containsExactly("<extensionElements>", "<property key=\"transactionTimeout\">60</property>", "</extensionElements>");
    }

    private TrackedObject iFlow(String group, int revision, String payload) {
        return object(group, TrackedObjectType.CPI_IFLOW, "Flow_A", revision, payload);
    }

    /**
     * With a null payload no blob is written and the payload id stays unset; the agent id is a
     * fixed string, not an inserted agent.
     */
    private TrackedObject object(String group, TrackedObjectType type, String name, int revision, String payload) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId("a-cpi-1");
        trackedObject.setGroupId(group);
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(type);
        trackedObject.setName(name);
        trackedObject.setSwcName("PkgA");
        trackedObject.setChangeBy("dave");
        // The version text follows the revision, so revision 2 gives "1.0.2", which is the value
        // the header check expects.
        trackedObject.setVersion("1.0." + revision);
        trackedObject.setRevision(revision);
        if (payload != null) {
            BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
            blobStoreEntry.setOrganizationId(ORGANIZATION);
            blobStoreEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
            // The payload is stored as UTF-8 bytes, and the blob's id is read after the insert to
            // link it to the object.
            blobStoreEntry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
            blobStoreEntryDao.insert(blobStoreEntry);
            trackedObject.setPayloadId(blobStoreEntry.getId());
        }
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }

    private static Map<String, Object> data(Map<String, Object> response) {
        // The response's "data" element is cast without a check to a map.
        return (Map<String, Object>) response.get("data");
    }
}
