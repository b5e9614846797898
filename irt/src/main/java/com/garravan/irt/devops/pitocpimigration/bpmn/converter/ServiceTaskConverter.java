/*
 * Shared base for converters that emit a BPMN service task. addServiceTask builds the task, fills
 * its properties through the subclass's setExtensionElements, adds it to the current process and
 * connects it through addSequenceFlows. addDefaultEndEvent closes a given node with a new end
 * event joined by a new sequence flow, then draws both. Subclasses call addServiceTask first and
 * addDefaultEndEvent after it, because the end event needs the finished task as its source.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawFlow;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;

public abstract class ServiceTaskConverter extends AbstractConverter {
    protected ServiceTask addServiceTask(BpmnConverterContext bpmnConverterContext,
                                         CPIFlowComponent cpiFlowComponent,
                                         CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth,
                                         BpmnModelInstance modelInstance) {
        ServiceTask serviceTask = modelInstance.newInstance(ServiceTask.class);
        // One counter serves every subclass, so send steps and request-reply tasks share a single
        // ServiceTask_ numbering.
        serviceTask.setId(String.format("ServiceTask_%d", bpmnConverterContext.incServiceTaskCounter()));
        serviceTask.setName(cpiFlowComponent.getName());
        // Properties are set before the task joins the process and before any sequence flow is
        // attached.
        setExtensionElements(bpmnConverterContext, serviceTask);
        bpmnConverterContext.addChildElementToCurrentProcess(serviceTask);

        addSequenceFlows(
            bpmnConverterContext,
            cpiFlowComponent,
            serviceTask,
            cpiFlowComponentsWithNextAndSameDepth
        );
        return serviceTask;
    }

    /**
     * Creates an end event and a sequence flow registered in the current process, then connects
     * sourceNode to the end event through that flow.
     */
    protected void addDefaultEndEvent(BpmnConverterContext bpmnConverterContext,
                                      FlowNode sourceNode,
                                      CPIFlowComponent sourceCpiFlowComponent,
                                      CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        EndEvent endEvent = addEndEvent(bpmnConverterContext);

        SequenceFlow defaultSequenceFlow = bpmnConverterContext.getModelInstance().newInstance(SequenceFlow.class);
        defaultSequenceFlow.setId(String.format("SequenceFlow_%d", bpmnConverterContext.incSequenceFlowCounter()));
        bpmnConverterContext.addChildElementToCurrentProcess(defaultSequenceFlow);
        connect(defaultSequenceFlow, sourceNode, endEvent);

        // The end event is positioned from the source component's depth and its same-depth
        // neighbours, so it is placed relative to the step it closes.
        drawEndEventForDefaultRoute(
            bpmnConverterContext,
            endEvent,
            sourceCpiFlowComponent.getDepth(),
            cpiFlowComponentsWithNextAndSameDepth,
            0.6,
            0.6
            );
        // The flow edge is drawn after the end event shape is placed.
        DrawFlow.drawBPMNEdge(
            defaultSequenceFlow,
            bpmnConverterContext
        );
    }

    /**
     * Each subclass supplies its own activity type and version properties. It must create the
     * ExtensionElements container itself before adding properties.
     */
    protected abstract void setExtensionElements(BpmnConverterContext bpmnConverterContext, ServiceTask serviceTask);
}
