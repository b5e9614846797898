/*
 * Converts a sender component into a BPMN participant of the collaboration. The participant gets
 * an id from the participant counter shared with receivers. Its name avoids clashing with any
 * receiver's name, and it carries a type attribute plus extension properties. It is then mapped to
 * the component in the context and drawn. No message flows are created here.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import java.util.Set;
import java.util.stream.Collectors;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.Participant;

public class SenderConverter extends AbstractConverter {
    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        Participant endpointSender = modelInstance.newInstance(Participant.class);
        endpointSender.setId(String.format("Participant_%d", bpmnConverterContext.incParticipantCounter()));
        // If a receiver named ERP also exists, a sender named ERP becomes ERP_Sender. Otherwise
        // the component name is used unchanged.
        endpointSender.setName(defineSenderName(bpmnConverterContext, cpiFlowComponent.getName()));
        endpointSender.setAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type", "EndpointSender");
        setSenderParticipantExtensionElements(bpmnConverterContext, endpointSender);
        bpmnConverterContext.getCollaboration().getParticipants().add(endpointSender);
        // Once registered, lookups in the graph-to-BPMN map resolve this sender component to its
        // participant.
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, endpointSender);
        DrawShape.drawElementShape(
            bpmnConverterContext,
            endpointSender,
            cpiFlowComponent,
            cpiFlowComponentsWithNextAndSameDepth
        );
    }

    private void setSenderParticipantExtensionElements(BpmnConverterContext bpmnConverterContext, Participant participant) {
        participant.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        // Basic authentication is always set to false for senders. The ifl:type property repeats
        // the type attribute set on the participant.
        addPropertyAsExtensionElement(bpmnConverterContext, participant.getExtensionElements(), "enableBasicAuthentication", "false");
        addPropertyAsExtensionElement(bpmnConverterContext, participant.getExtensionElements(), "ifl:type", "EndpointSender");
    }

    /**
     * Scans every vertex of the conversion graph on each call and collects the names of components
     * typed RECEIVER. The match uses Set.contains on strings, so it is exact and case-sensitive.
     */
    private String defineSenderName(BpmnConverterContext bpmnConverterContext, String cpiFlowComponentName) {
        Set<String> receiverNames = bpmnConverterContext.getConversionResult().vertexSet().stream()
            .filter(currentCpiFlowComponent -> CPIComponentType.RECEIVER.equals(currentCpiFlowComponent.getCpiComponentType()))
            .map(CPIFlowComponent::getName)
            .collect(Collectors.toSet());
        if (!receiverNames.contains(cpiFlowComponentName)) {
            return cpiFlowComponentName;
        } else {
            return String.format("%s_Sender", cpiFlowComponentName);
        }
    }
}
