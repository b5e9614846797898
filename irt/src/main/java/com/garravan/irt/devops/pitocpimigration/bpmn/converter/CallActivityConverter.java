/*
 * Builds a BPMN call activity for one flow component and places it in the process the context
 * currently holds. Every entry of the component's property map is copied into the activity's
 * extension elements. The activity is then linked by sequence flows, recorded in the context's
 * component-to-element map and drawn. The context carries the model instance, the id counters and
 * the lookup maps that the other converters also use.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.component.CustomEndEventComponent;

import java.util.Map;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.CallActivity;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;

public class CallActivityConverter extends AbstractConverter {

    @Override
    public void convert(
        BpmnConverterContext bpmnConverterContext,
        CPIFlowComponent cpiFlowComponent,
        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth
    ) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        CallActivity callActivity = modelInstance.newInstance(CallActivity.class);
        // The numeric suffix comes from the context's call-activity counter, so id uniqueness
        // rests on that counter across the whole conversion.
        callActivity.setId(String.format("CallActivity_%d", bpmnConverterContext.incCallActivityCounter()));
        callActivity.setName(cpiFlowComponent.getName());

        // The container is attached first because the loop below reads it back through
        // getExtensionElements.
        ExtensionElements extensionElements = bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class);
        callActivity.setExtensionElements(extensionElements);

        // An empty property map leaves the extension elements attached but without entries.
        for (Map.Entry<String, Object> entry : cpiFlowComponent.getProperties().entrySet()) {
            addPropertyAsExtensionElement(bpmnConverterContext, callActivity.getExtensionElements(), entry.getKey(), entry.getValue());
        }

        bpmnConverterContext.addChildElementToCurrentProcess(callActivity);
        addSequenceFlows(bpmnConverterContext, cpiFlowComponent, callActivity, cpiFlowComponentsWithNextAndSameDepth);
        bpmnConverterContext.getGraphToBpmn().put(cpiFlowComponent, callActivity);

        // Only a custom end-event component that has receiver info gets recorded, keyed by that
        // info, with this activity's id as the value.
        if (cpiFlowComponent instanceof CustomEndEventComponent && cpiFlowComponent.getReceiverInfo() != null) {
            bpmnConverterContext.getPiReceiverInfoToIFlowElementId().put(cpiFlowComponent.getReceiverInfo(), callActivity.getId());
        }

        DrawShape.drawElementShape(bpmnConverterContext, callActivity, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
    }
}
