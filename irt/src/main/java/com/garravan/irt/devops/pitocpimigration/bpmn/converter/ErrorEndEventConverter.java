/*
 * Turns a flow component into a BPMN end event that carries error end-event extension properties,
 * in whichever process the context treats as current. convert creates the event, passes it to the
 * inherited addSequenceFlows with the component's neighbour data, records the component-to-event
 * pair in graphToBpmn, and then draws its shape.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.EndEvent;

public class ErrorEndEventConverter extends AbstractConverter {

    @Override
    public void convert(
            BpmnConverterContext bpmnConverterContext,
            CPIFlowComponent cpiFlowComponent,
            CpiFlowComponentsWithNextAndSameDepth component
    ) {
        // The event is already attached to the current process when this returns, so it belongs to
        // the process before any sequence flow is added for it.
        EndEvent endEvent = addEndEvent(bpmnConverterContext, cpiFlowComponent);
        addSequenceFlows(bpmnConverterContext, cpiFlowComponent, endEvent, component);
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, endEvent);

        DrawShape.drawElementShape(bpmnConverterContext, endEvent, cpiFlowComponent, component);
    }

    private EndEvent addEndEvent(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        EndEvent endEvent = modelInstance.newInstance(EndEvent.class);

        // The id comes from the context's end-event counter, so a counter value of 2 gives
        // "EndEvent_2". The name is the component's name, copied unchanged.
        endEvent.setId(String.format("EndEvent_%d", bpmnConverterContext.incEndEventCounter()));
        endEvent.setName(cpiFlowComponent.getName());
        setErrorEndEventExtensionElements(bpmnConverterContext, endEvent);

        bpmnConverterContext.addChildElementToCurrentProcess(endEvent);
        return endEvent;
    }

}
