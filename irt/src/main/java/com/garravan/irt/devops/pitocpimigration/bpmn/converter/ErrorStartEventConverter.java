/*
 * Builds an error start event for a flow component and places it in the context's exception
 * subprocess, not in the current process. The event gets a child error event definition whose
 * extension elements mark it as an error start variant. convert then records the
 * component-to-event pair in graphToBpmn and draws the shape. Unlike the end-event and multicast
 * converters, it adds no sequence flows.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ErrorEventDefinition;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.StartEvent;

public class ErrorStartEventConverter extends AbstractConverter {

    @Override
    public void convert(
            BpmnConverterContext bpmnConverterContext,
            CPIFlowComponent cpiFlowComponent,
            CpiFlowComponentsWithNextAndSameDepth component
    ) {
        StartEvent startEvent = addErrorStartEvent(bpmnConverterContext, cpiFlowComponent);
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, startEvent);

        DrawShape.drawElementShape(bpmnConverterContext, startEvent, cpiFlowComponent, component);
    }

    private StartEvent addErrorStartEvent(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        StartEvent startEvent = modelInstance.newInstance(StartEvent.class);
        // Start events and their event definitions use two separate context counters, so their
        // numeric suffixes advance independently. A counter value of 4 here gives
        // "ErrorStartEvent_4".
        int errorStartEventsCounter = bpmnConverterContext.incErrorStartEventsCounter();

        startEvent.setId(String.format("ErrorStartEvent_%d", errorStartEventsCounter));
        startEvent.setName(cpiFlowComponent.getName());

        ErrorEventDefinition errorEventDefinition = modelInstance.newInstance(ErrorEventDefinition.class);
        errorEventDefinition.setId(String.format("ErrorEventDefinition_%d", bpmnConverterContext.incErrorEventDefinitionCounter()));
        setErrorEventDefinitionExtensionElements(bpmnConverterContext, errorEventDefinition);
        // The definition is nested under the start event, and that nesting is what makes this an
        // error start event rather than a plain one.
        startEvent.addChildElement(errorEventDefinition);

        bpmnConverterContext.getExceptionSubProcess().addChildElement(startEvent);
        return startEvent;
    }



    private void setErrorEventDefinitionExtensionElements(
            BpmnConverterContext bpmnConverterContext,
            ErrorEventDefinition errorEventDefinition
    ) {
        // A new ExtensionElements container replaces any existing one.
        // initializePropertyElementType runs before the two properties are added to it.
        errorEventDefinition.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);

        addPropertyAsExtensionElement(bpmnConverterContext, errorEventDefinition.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::ErrorStartEvent");
        addPropertyAsExtensionElement(bpmnConverterContext, errorEventDefinition.getExtensionElements(), "activityType", "StartErrorEvent");
    }

}
