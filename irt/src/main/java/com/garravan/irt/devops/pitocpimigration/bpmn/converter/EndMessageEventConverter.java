/*
 * Builds a BPMN message end event for one flow component: an end event that carries a
 * MessageEventDefinition child and two fixed extension properties giving a component version and a
 * step variant. After the event is created and added to the current process, it is linked by
 * sequence flows and recorded in the context's component-to-element map. When the component has
 * receiver info, the event's id is also stored under that info. Last, its shape is drawn.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.MessageEventDefinition;

public class EndMessageEventConverter extends AbstractConverter {

    @Override
    public void convert(
        BpmnConverterContext bpmnConverterContext,
        CPIFlowComponent cpiFlowComponent,
        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth
    ) {
        EndEvent endEvent = addEndEvent(bpmnConverterContext, cpiFlowComponent);
        addSequenceFlows(bpmnConverterContext, cpiFlowComponent, endEvent, cpiFlowComponentsWithNextAndSameDepth);
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, endEvent);
        // Unlike CallActivityConverter, there is no component type check here; any non-null
        // receiver info is recorded against this end event's id.
        if (cpiFlowComponent.getReceiverInfo() != null) {
            bpmnConverterContext.getPiReceiverInfoToIFlowElementId().put(cpiFlowComponent.getReceiverInfo(), endEvent.getId());
        }

        DrawShape.drawElementShape(bpmnConverterContext, endEvent, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
    }

    private EndEvent addEndEvent(
        BpmnConverterContext bpmnConverterContext,
        CPIFlowComponent cpiFlowComponent
    ) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        EndEvent endEvent = modelInstance.newInstance(EndEvent.class);
        // Shares the EndEvent_ counter with EndEventConverter, so two end events of either kind
        // never get the same number from it.
        endEvent.setId(String.format("EndEvent_%d", bpmnConverterContext.incEndEventCounter()));
        endEvent.setName(cpiFlowComponent.getName());
        setMessageEndEventExtensionElements(bpmnConverterContext, endEvent);

        // Attaching a MessageEventDefinition child is what makes this a message end event rather
        // than a plain one; its id draws on a separate counter.
        MessageEventDefinition messageEventDefinition = modelInstance.newInstance(MessageEventDefinition.class);
        messageEventDefinition.setId(String.format("MessageEventDefinition_%d", bpmnConverterContext.incMessageEventDefinitionCounter()));
        endEvent.addChildElement(messageEventDefinition);

        // The event joins the process only after its extension elements and event definition are
        // in place.
        bpmnConverterContext.addChildElementToCurrentProcess(endEvent);
        return endEvent;
    }

    private void setMessageEndEventExtensionElements(
        BpmnConverterContext bpmnConverterContext,
        EndEvent endEvent
    ) {
        ExtensionElements extensionElements = bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class);
        endEvent.setExtensionElements(extensionElements);

        initializePropertyElementType(bpmnConverterContext);

        // Fixed version and variant strings go to every message end event, regardless of the
        // component's own properties.
        addPropertyAsExtensionElement(bpmnConverterContext, endEvent.getExtensionElements(), "componentVersion", "1.1");
        addPropertyAsExtensionElement(bpmnConverterContext, endEvent.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::MessageEndEvent/version::1.1.0");
    }
}
