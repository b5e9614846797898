/*
 * Converts a start component into a BPMN start event in the current process. addStartEvent creates
 * the event with an id from the start-event counter, names it after the component, attaches
 * start-event properties and adds it to the process. convert then maps the component to the event
 * and draws it. Unlike the gateway and task converters, it adds no sequence flows here.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.StartEvent;

public class StartEventConverter extends AbstractConverter {
    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        StartEvent startEvent = addStartEvent(bpmnConverterContext, cpiFlowComponent);
        // Once registered, lookups in the graph-to-BPMN map resolve this component to its start
        // event.
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, startEvent);
        DrawShape.drawElementShape(
            bpmnConverterContext,
            startEvent,
            cpiFlowComponent,
            cpiFlowComponentsWithNextAndSameDepth
        );
    }

    private StartEvent addStartEvent(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        StartEvent startEvent = modelInstance.newInstance(StartEvent.class);
        // The start-event counter is independent of the counters for tasks, gateways and
        // participants.
        startEvent.setId(String.format("StartEvent_%d", bpmnConverterContext.incStartEventsCounter()));
        startEvent.setName(cpiFlowComponent.getName());
        // Properties are attached before the event is added to the process.
        setStartEventExtensionElements(bpmnConverterContext, startEvent);
        bpmnConverterContext.addChildElementToCurrentProcess(startEvent);
        return startEvent;
    }

    private void setStartEventExtensionElements(BpmnConverterContext bpmnConverterContext, StartEvent startEvent) {
        startEvent.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, startEvent.getExtensionElements(), "activityType", "StartEvent");
        // Unlike the other steps, start events get no componentVersion property and no version in
        // their variant URI.
        addPropertyAsExtensionElement(bpmnConverterContext, startEvent.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::StartEvent");
    }
}
