/*
 * Builds a plain BPMN end event for one flow component. The steps run in a fixed order: create the
 * event, add it to the current process, connect it with sequence flows, record the
 * component-to-event mapping in the context, then draw its shape. The component's own properties
 * are not copied. The event instead gets two fixed extension properties that name its step variant
 * and activity type.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;

public class EndEventConverter extends AbstractConverter {

    @Override
    public void convert(
        BpmnConverterContext bpmnConverterContext,
        CPIFlowComponent cpiFlowComponent,
        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth
    ) {
        EndEvent endEvent = addEndEvent(bpmnConverterContext, cpiFlowComponent);
        addSequenceFlows(bpmnConverterContext, cpiFlowComponent, endEvent, cpiFlowComponentsWithNextAndSameDepth);
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, endEvent);

        DrawShape.drawElementShape(bpmnConverterContext, endEvent, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
    }

    /**
     * Creates the event, names it after the component, gives it its extension properties and adds
     * it to the current process, returning it for the caller's sequence-flow and mapping steps.
     */
    private EndEvent addEndEvent(
        BpmnConverterContext bpmnConverterContext,
        CPIFlowComponent cpiFlowComponent
    ) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        EndEvent endEvent = modelInstance.newInstance(EndEvent.class);
        // Uses the same context counter as EndMessageEventConverter, so plain and message end
        // events share one EndEvent_ number sequence.
        endEvent.setId(String.format("EndEvent_%d", bpmnConverterContext.incEndEventCounter()));
        endEvent.setName(cpiFlowComponent.getName());
        setEndEventExtensionElements(bpmnConverterContext, endEvent);

        bpmnConverterContext.addChildElementToCurrentProcess(endEvent);
        return endEvent;
    }

    private void setEndEventExtensionElements(
        BpmnConverterContext bpmnConverterContext,
        EndEvent endEvent
    ) {
        ExtensionElements extensionElements = bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class);
        endEvent.setExtensionElements(extensionElements);

        // Runs before the two property additions, so whatever it prepares on the context is in
        // place when they execute.
        initializePropertyElementType(bpmnConverterContext);

        // These values are constants and are the same for every component, whatever its property
        // map holds.
        addPropertyAsExtensionElement(bpmnConverterContext, endEvent.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::EndEvent");
        addPropertyAsExtensionElement(bpmnConverterContext, endEvent.getExtensionElements(), "activityType", "EndEvent");
    }
}
