/*
 * Turns a receiver component of the flow graph into a BPMN collaboration participant and links it
 * to its senders with message flows. convert first gets the participant. It reuses one the context
 * already resolves from the component's parameters, or else builds and draws a new one. It then
 * adds a message flow for each eligible incoming edge. Last, it records the
 * component-to-participant pair in the context's graph-to-BPMN map. Edges turned into message
 * flows are added to the context's handled-edge set, so a later call skips them instead of
 * creating a second flow.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;

import java.util.Map;
import java.util.Set;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.InteractionNode;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.Participant;

public class ReceiverConverter extends AbstractConverter {
    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        // The participant must exist before any message flow is built, because it becomes the
        // target of every flow added here.
        Participant endpointReceiver = addEndpointReceiver(bpmnConverterContext, cpiFlowComponent);
        addEndEventMessageFlow(bpmnConverterContext, cpiFlowComponent, endpointReceiver);
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, endpointReceiver);
    }

    private Participant addEndpointReceiver(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        // A non-null result means a participant matching this component's parameters is already in
        // the model. It is returned as is rather than duplicated, and only the canvas height may
        // need adjusting for it.
        Participant endpointReceiver = bpmnConverterContext.getBpmnElementByCPIFlowComponentParameters(cpiFlowComponent);

        if (endpointReceiver != null) {
            bpmnConverterContext.overrideCanvasHeightIfNeeds(cpiFlowComponent);
            return endpointReceiver;
        }

        // if receiver edge not found for message flow simple receiver
        endpointReceiver = bpmnConverterContext.getModelInstance().newInstance(Participant.class);
        // Ids come from the participant counter, which SenderConverter also uses, so sender and
        // receiver participants share one numbering.
        endpointReceiver.setId(String.format("Participant_%d", bpmnConverterContext.incParticipantCounter()));
        endpointReceiver.setName(cpiFlowComponent.getName());
        // The type is stored twice, as a namespaced attribute here and as an ifl:type extension
        // property in setReceiverParticipantExtensionElements.
        endpointReceiver.setAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type", "EndpointRecevier");
        setReceiverParticipantExtensionElements(bpmnConverterContext, endpointReceiver);
        bpmnConverterContext.getCollaboration().getParticipants().add(endpointReceiver);
        // A new receiver is drawn relative to the main process, not by depth like the flow steps.
        DrawShape.drawElementShapeAfterMainProcess(
            bpmnConverterContext,
            endpointReceiver,
            cpiFlowComponent
        );
        return endpointReceiver;
    }

    /**
     * Adds one message flow per incoming edge, from the edge source's BPMN element to the
     * receiver. It skips edges that are already handled, edges whose isXsltFound is false, and
     * edges whose source has no BPMN element resolvable from its parameters.
     */
    private void addEndEventMessageFlow(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent, Participant endpointReceiver) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        Set<CPIIFlowEdge> incomingEdges = bpmnConverterContext.getConversionResult().incomingEdgesOf(cpiFlowComponent);
        for (CPIIFlowEdge incomingEdge : incomingEdges) {
            // The cast assumes every edge entering a receiver is a MessageFlowEdge.
            MessageFlowEdge messageFlowEdge = (MessageFlowEdge) incomingEdge;
            if (!bpmnConverterContext.getHandledEdges().contains(messageFlowEdge) && messageFlowEdge.isXsltFound()) {
                CPIFlowComponent sourceCpiFlowComponent = bpmnConverterContext.getConversionResult().getEdgeSource(incomingEdge);
                InteractionNode source = bpmnConverterContext.getBpmnElementByCPIFlowComponentParameters(sourceCpiFlowComponent);
                // A skipped edge is not marked handled, so it stays eligible on a later call.
                if (source == null) {
                    continue;
                }
                MessageFlow endEventMessageFlow = modelInstance.newInstance(MessageFlow.class);
                endEventMessageFlow.setId(String.format("MessageFlow_%d", bpmnConverterContext.incMessageFlowCounter()));
                endEventMessageFlow.setName(endEventMessageFlow.getName());
                endEventMessageFlow.setName(incomingEdge.getName());
                endEventMessageFlow.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
                // Each edge parameter becomes one property in the flow's extension elements, in
                // the map's iteration order.
                for (Map.Entry<String, Object> entry : incomingEdge.getParameters().entrySet()) {
                    addPropertyAsExtensionElement(bpmnConverterContext, endEventMessageFlow.getExtensionElements(), entry.getKey(), entry.getValue());
                }
                endEventMessageFlow.setSource(source);
                endEventMessageFlow.setTarget(endpointReceiver);
                bpmnConverterContext.getCollaboration().addChildElement(endEventMessageFlow);
                // Marking the edge handled only after the flow is attached keeps it from producing
                // a second message flow.
                bpmnConverterContext.getHandledEdges().add(incomingEdge);

                // Only sources that carry receiver info get an entry. That info is mapped to the
                // id of the flow just created.
                if (sourceCpiFlowComponent.getReceiverInfo() != null) {
                    bpmnConverterContext.getPiReceiverInfoToIFlowElementId().put(sourceCpiFlowComponent.getReceiverInfo(), endEventMessageFlow.getId());
                }
            }
        }
    }

    private void setReceiverParticipantExtensionElements(BpmnConverterContext bpmnConverterContext, Participant participant) {
        // initializePropertyElementType runs before the first property is added, the same order
        // used in the other converters' setters.
        participant.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, participant.getExtensionElements(), "ifl:type", "EndpointRecevier");
    }
}
