/*
 * Creates an exception subprocess inside the local integration process and stores it in the
 * context as the exception subprocess, where ErrorStartEventConverter later adds its error start
 * event. The flow component and its neighbour list are ignored. No sequence flow, graphToBpmn
 * entry or shape is produced here.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.SubProcess;

public class ExceptionSubprocessConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
        CPIFlowComponent cpiFlowComponent,
        CpiFlowComponentsWithNextAndSameDepth component
    ) {
        addSubProcess(bpmnConverterContext);
    }

    private void addSubProcess(BpmnConverterContext bpmnConverterContext) {
        SubProcess subProcess = bpmnConverterContext.getModelInstance().newInstance(SubProcess.class);
        // One counter value feeds both the id and the name, so 2 gives id "SubProcess_2" and name
        // "Exception Subprocess 2".
        int subprocessCounter = bpmnConverterContext.incSubProcessCounter();

        subProcess.setId(String.format("SubProcess_%d", subprocessCounter));
        subProcess.setName("Exception Subprocess " + subprocessCounter);
        setExceptionSubprocessExtensionElements(bpmnConverterContext, subProcess);

        // The parent is the local process, so a local process must already be stored in the
        // context, which LocalIntegrationProcessConverter does. Storing the subprocess in the
        // context is what lets ErrorStartEventConverter reach it.
        bpmnConverterContext.getLocalProcess().addChildElement(subProcess);
        bpmnConverterContext.setExceptionSubProcess(subProcess);
    }

    private void setExceptionSubprocessExtensionElements(BpmnConverterContext bpmnConverterContext, SubProcess subProcess) {
        subProcess.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);

        addPropertyAsExtensionElement(bpmnConverterContext, subProcess.getExtensionElements(), "componentVersion", "1.0");
        addPropertyAsExtensionElement(bpmnConverterContext, subProcess.getExtensionElements(), "activityType", "ErrorEventSubProcessTemplate");
        addPropertyAsExtensionElement(bpmnConverterContext, subProcess.getExtensionElements(),
            "cmdVariantUri", "ctype::FlowstepVariant/cname::ErrorEventSubProcessTemplate/version::1.0.2");
    }
}
