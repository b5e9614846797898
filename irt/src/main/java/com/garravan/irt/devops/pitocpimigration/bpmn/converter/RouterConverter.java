/*
 * Converts a router component into a BPMN exclusive gateway in the current process. The gateway
 * gets a Router_ id from its own counter and fixed gateway extension properties. It is added to
 * the process and connected through the inherited addSequenceFlows. It is then registered in the
 * context's graph-to-BPMN map and drawn using the component and its same-depth neighbours.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;

public class RouterConverter extends AbstractConverter {
    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        ExclusiveGateway exclusiveGateway = modelInstance.newInstance(ExclusiveGateway.class);
        // The router counter is separate from the task, event and participant counters, so Router_
        // ids form their own sequence.
        exclusiveGateway.setId(String.format("Router_%d", bpmnConverterContext.incRouterCounter()));
        exclusiveGateway.setName(cpiFlowComponent.getName());
        addExclusiveGatewayExtensionElements(bpmnConverterContext, exclusiveGateway);
        // The gateway is added to the current process before addSequenceFlows runs, the same order
        // ServiceTaskConverter uses for tasks.
        bpmnConverterContext.addChildElementToCurrentProcess(exclusiveGateway);

        addSequenceFlows(
            bpmnConverterContext,
            cpiFlowComponent,
            exclusiveGateway,
            cpiFlowComponentsWithNextAndSameDepth
        );

        // Once the gateway is registered, lookups in the graph-to-BPMN map resolve this router
        // component to it.
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, exclusiveGateway);

        DrawShape.drawElementShape(
            bpmnConverterContext,
            exclusiveGateway,
            cpiFlowComponent,
            cpiFlowComponentsWithNextAndSameDepth
        );
    }

    /**
     * Sets four fixed properties: component version 1.1, activity type ExclusiveGateway, variant
     * version 1.1.2, and throwException false.
     */
    private void addExclusiveGatewayExtensionElements(BpmnConverterContext bpmnConverterContext, ExclusiveGateway exclusiveGateway) {
        exclusiveGateway.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, exclusiveGateway.getExtensionElements(), "componentVersion", "1.1");
        addPropertyAsExtensionElement(bpmnConverterContext, exclusiveGateway.getExtensionElements(), "activityType", "ExclusiveGateway");
        addPropertyAsExtensionElement(bpmnConverterContext, exclusiveGateway.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::ExclusiveGateway/version::1.1.2");
        addPropertyAsExtensionElement(bpmnConverterContext, exclusiveGateway.getExtensionElements(), "throwException", "false");
    }
}
