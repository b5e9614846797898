/*
 * Turns a flow component into a BPMN message start event in the current process, optionally linked
 * to its sender by a message flow, and places its shape on the diagram. convert first builds the
 * event with a counter-based id, extension properties and a message event definition, then adds a
 * message flow only when the first incoming edge reports a found XSLT. It then records the
 * component-to-event mapping in the shared context and draws the shape. All ids come from counters
 * on the context, so each converted event or flow gets a distinct number.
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
import org.camunda.bpm.model.bpmn.instance.MessageEventDefinition;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.StartEvent;

public class StartMessageEventConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        StartEvent startEvent = addStartEvent(bpmnConverterContext, cpiFlowComponent);

        // Adding a message flow only if an XSLT was found for the incoming edge
        addStartEventMessageFlow(bpmnConverterContext, cpiFlowComponent, startEvent);
        // Registering the event here lets later lookups in the context resolve this component to
        // its start event.
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, startEvent);
        DrawShape.drawElementShape(bpmnConverterContext, startEvent, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
    }

    private StartEvent addStartEvent(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        StartEvent startEvent = modelInstance.newInstance(StartEvent.class);
        // Each call advances the context counter, so repeated start events get distinct ids.
        startEvent.setId(String.format("StartEvent_%d", bpmnConverterContext.incStartEventsCounter()));
        startEvent.setName(cpiFlowComponent.getName());
        setMessageStartEventExtensionElements(bpmnConverterContext, startEvent);
        MessageEventDefinition messageEventDefinition = modelInstance.newInstance(MessageEventDefinition.class);
        messageEventDefinition.setId(String.format("MessageEventDefinition_%d", bpmnConverterContext.incMessageEventDefinitionCounter()));
        // The message event definition as a child element is what makes this start event a message
        // start event rather than a plain one.
        startEvent.addChildElement(messageEventDefinition);
        bpmnConverterContext.addChildElementToCurrentProcess(startEvent);
        return startEvent;
    }

    private void addStartEventMessageFlow(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent, StartEvent startEvent) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        // The flow is created before the XSLT check, but it is only given an id and attached to
        // the collaboration when the check passes.
        MessageFlow startEventMessageFlow = modelInstance.newInstance(MessageFlow.class);
        Set<CPIIFlowEdge> incomingEdges = bpmnConverterContext.getConversionResult().incomingEdgesOf(cpiFlowComponent);
        // Only the first edge the set iterator returns is used; an empty set throws
        // NoSuchElementException, and an edge that is not a MessageFlowEdge throws
        // ClassCastException.
        MessageFlowEdge messageFlowEdge = (MessageFlowEdge) incomingEdges.iterator().next();
        if (!messageFlowEdge.isXsltFound()) {
            return;
        }
        // The message flow counter advances only when a flow is actually added, so skipped
        // components leave no gaps in the numbering.
        startEventMessageFlow.setId(String.format("MessageFlow_%d", bpmnConverterContext.incMessageFlowCounter()));
        startEventMessageFlow.setName(messageFlowEdge.getName());
        startEventMessageFlow.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
        // Each edge parameter becomes one extension property; an empty map leaves the flow with an
        // empty extension elements container.
        for (Map.Entry<String, Object> entry : messageFlowEdge.getParameters().entrySet()) {
            addPropertyAsExtensionElement(bpmnConverterContext, startEventMessageFlow.getExtensionElements(), entry.getKey(), entry.getValue());
        }

        // The sender is the graph source of the edge; its BPMN element is then fetched from the
        // context and cast to InteractionNode to serve as the flow source.
        CPIFlowComponent senderComponent = (CPIFlowComponent) bpmnConverterContext.getConversionResult().getEdgeSource(messageFlowEdge);
        startEventMessageFlow.setSource((InteractionNode) bpmnConverterContext.getBpmnElementByCPIFlowComponentEqualsMethod(senderComponent));
        startEventMessageFlow.setTarget(startEvent);
        // Message flows go under the collaboration rather than the process, as BPMN requires for
        // flows between participants.
        bpmnConverterContext.getCollaboration().addChildElement(startEventMessageFlow);
    }

    /**
     * Gives the start event two fixed extension properties, a component version and a variant URI,
     * after initializing the property element type on the context.
     */
    private void setMessageStartEventExtensionElements(BpmnConverterContext bpmnConverterContext, StartEvent startEvent) {
        startEvent.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));

        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, startEvent.getExtensionElements(), "componentVersion", "1.0");
        addPropertyAsExtensionElement(
            bpmnConverterContext, startEvent.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::MessageStartEvent/version::1.0"
        );
    }

}
