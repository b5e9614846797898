/*
 * Adds a new BPMN subprocess for an exception handler to the main or local process and stores it
 * in the context as the current exception subprocess. The component and neighbour arguments are
 * not read: each call builds a SubProcess whose ID and name come from the context's subprocess
 * counter and attaches three fixed extension properties. Once the context's exception flag is on,
 * addChildElementToCurrentProcess places following elements inside this subprocess.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.SubProcess;

public class ExceptionSubprocessConverter extends AbstractConverter {

    @Override
    public void convert(
        BpmnConverterContext bpmnConverterContext,
        CPIFlowComponent cpiFlowComponent,
        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth
    ) {
        addSubProcess(bpmnConverterContext);
    }

    private void addSubProcess(BpmnConverterContext bpmnConverterContext) {
        SubProcess subProcess = bpmnConverterContext.getModelInstance().newInstance(SubProcess.class);

        // Example: the first call in a context gives the ID SubProcess_1 and the name Exception
        // Subprocess 1.
        int subprocessCounter = bpmnConverterContext.incSubProcessCounter();
        subProcess.setId(String.format("SubProcess_%d", subprocessCounter));
        subProcess.setName("Exception Subprocess " + subprocessCounter);
        setExceptionSubprocessExtensionElements(bpmnConverterContext, subProcess);

        // The parent is picked by getMainOrLocalProcess, which ignores the exception flag, so a
        // subprocess is never nested inside another exception subprocess.
        bpmnConverterContext.getMainOrLocalProcess().addChildElement(subProcess);
        // Replaces any earlier subprocess reference, so later elements go into the newest one.
        bpmnConverterContext.setExceptionSubProcess(subProcess);
    }

    private void setExceptionSubprocessExtensionElements(
        BpmnConverterContext bpmnConverterContext,
        SubProcess subProcess
    ) {
        // The extension container has to exist before the properties are added, because each
        // addPropertyAsExtensionElement call is handed subProcess.getExtensionElements().
        subProcess.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, subProcess.getExtensionElements(), "componentVersion", "1.0");
        addPropertyAsExtensionElement(bpmnConverterContext, subProcess.getExtensionElements(), "activityType", "ErrorEventSubProcessTemplate");
        addPropertyAsExtensionElement(bpmnConverterContext, subProcess.getExtensionElements(), "cmdVariantUri", "ctype::FlowstepVariant/cname::ErrorEventSubProcessTemplate/version::1.0.2");
    }
}
