/*
 * Converts a request-reply component into a BPMN service task set up as an external call. The task
 * is built and wired by the inherited addServiceTask, which calls back into setExtensionElements
 * here for its properties. If the component was created from an end message event, a default end
 * event is then added after the task. Last, the component is mapped to the task in the context and
 * the task shape is drawn.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;

public class RequestReplyConverter extends ServiceTaskConverter {
    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        ServiceTask serviceTask = addServiceTask(bpmnConverterContext, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth, modelInstance);

        // The cast requires this converter to receive only CpiRequestReplyComponent instances.
        // Only those flagged as created from an end message event get a trailing end event.
        if (((CpiRequestReplyComponent) cpiFlowComponent).isCreatedFromEndMessageEvent()) {
            addDefaultEndEvent(bpmnConverterContext, serviceTask, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
        }

        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, serviceTask);

        DrawShape.drawElementShape(
            bpmnConverterContext,
            serviceTask,
            cpiFlowComponent,
            cpiFlowComponentsWithNextAndSameDepth
        );
    }

    /**
     * Called from addServiceTask before the task joins the process. The three fixed properties
     * mark it as an ExternalCall step with fixed component and variant versions.
     */
    @Override
    protected void setExtensionElements(BpmnConverterContext bpmnConverterContext, ServiceTask serviceTask) {
        serviceTask.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, serviceTask.getExtensionElements(), "componentVersion", "1.0");
        addPropertyAsExtensionElement(bpmnConverterContext, serviceTask.getExtensionElements(), "activityType", "ExternalCall");
        addPropertyAsExtensionElement(bpmnConverterContext, serviceTask.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::ExternalCall/version::1.0.4");
    }
}
