/*
 * Converts a send step into a BPMN service task marked as a Send activity, always followed by a
 * default end event. Construction goes through the inherited addServiceTask, which asks
 * setExtensionElements here for the properties. convert then maps the component to the task and
 * draws it.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;

public class SendStepConverter extends ServiceTaskConverter {
    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        ServiceTask serviceTask = addServiceTask(bpmnConverterContext, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth, modelInstance);
        // Unlike RequestReplyConverter, the end event is added unconditionally, so every send step
        // closes its route.
        addDefaultEndEvent(bpmnConverterContext, serviceTask, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, serviceTask);
        DrawShape.drawElementShape(
            bpmnConverterContext,
            serviceTask,
            cpiFlowComponent,
            cpiFlowComponentsWithNextAndSameDepth
        );
    }

    /**
     * Invoked by addServiceTask before the task is added to the current process. The three
     * properties fix the activity type to Send and pin the component and variant versions.
     */
    @Override
    protected void setExtensionElements(BpmnConverterContext bpmnConverterContext, ServiceTask serviceTask) {
        serviceTask.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, serviceTask.getExtensionElements(), "componentVersion", "1.0");
        addPropertyAsExtensionElement(bpmnConverterContext, serviceTask.getExtensionElements(), "activityType", "Send");
        addPropertyAsExtensionElement(bpmnConverterContext, serviceTask.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::Send/version::1.0.4");
    }
}
