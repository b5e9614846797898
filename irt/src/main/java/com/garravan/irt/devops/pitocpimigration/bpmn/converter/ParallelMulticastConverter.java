/*
 * Converts a multicast flow component into a BPMN parallel gateway tagged with parallel-multicast
 * extension properties. In order, the gateway is created, given a counter-based id and the
 * component's name, added to the current process, connected through the inherited
 * addSequenceFlows, recorded in graphToBpmn, and drawn.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.ParallelGateway;

public class ParallelMulticastConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
            CPIFlowComponent cpiFlowComponent,
            CpiFlowComponentsWithNextAndSameDepth component
    ) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        ParallelGateway parallelGateway = modelInstance.newInstance(ParallelGateway.class);

        // A parallel-gateway counter value of 1 gives the id "ParallelGateway_1". The name is
        // copied unchanged from the component.
        parallelGateway.setId(String.format("ParallelGateway_%d", bpmnConverterContext.incParallelGatewayCounter()));
        parallelGateway.setName(cpiFlowComponent.getName());
        setParallelMulticastExtensionElements(bpmnConverterContext, parallelGateway);

        // The gateway joins the current process before any sequence flow for it is added, the same
        // order the end-event converter uses.
        bpmnConverterContext.addChildElementToCurrentProcess(parallelGateway);

        addSequenceFlows(bpmnConverterContext, cpiFlowComponent, parallelGateway, component);

        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, parallelGateway);

        DrawShape.drawElementShape(bpmnConverterContext, parallelGateway, cpiFlowComponent, component);
    }

    private void setParallelMulticastExtensionElements(BpmnConverterContext bpmnConverterContext, ParallelGateway parallelGateway) {
        parallelGateway.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);

        // activityType "Multicast" together with subActivityType "parallel" describes the
        // gateway's role. The context's property element type is initialized before these
        // properties are written.
        addPropertyAsExtensionElement(bpmnConverterContext, parallelGateway.getExtensionElements(), "componentVersion", "1.1");
        addPropertyAsExtensionElement(bpmnConverterContext, parallelGateway.getExtensionElements(), "activityType", "Multicast");
        addPropertyAsExtensionElement(bpmnConverterContext,
                parallelGateway.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::Multicast/version::1.1.1");
        addPropertyAsExtensionElement(bpmnConverterContext, parallelGateway.getExtensionElements(), "subActivityType", "parallel");
    }

}
