/*
 * Adds a local integration process to a BPMN model that is already populated. A new Process, built
 * from the context's LocalProcessConversionResult, is appended to the definitions, and a
 * Participant that points at it is appended to the collaboration. Both elements are stored back in
 * the context as the local process and the local participant. The definitions and the
 * collaboration must already be set on the context. addProcess must run before
 * addParticipantProcess, because the latter reads the process that the former stores.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.Process;

public class LocalIntegrationProcessConverter extends AbstractConverter {

    @Override
    public void convert(
            BpmnConverterContext bpmnConverterContext,
            CPIFlowComponent cpiFlowComponent,
            CpiFlowComponentsWithNextAndSameDepth component
    ) {
        addProcess(bpmnConverterContext);
        addParticipantProcess(bpmnConverterContext, bpmnConverterContext.getLocalProcessConversionResult());
    }

    private void addProcess(BpmnConverterContext bpmnConverterContext) {
        LocalProcessConversionResult localProcessConversionResult = bpmnConverterContext.getLocalProcessConversionResult();
        Process process = bpmnConverterContext.getModelInstance().newInstance(Process.class);

        // The id and name are taken directly from the conversion result, and the participant id
        // below is derived from this id.
        process.setId(localProcessConversionResult.getProcessId());
        process.setName(localProcessConversionResult.getName());
        setProcessExtensionElements(bpmnConverterContext, process);

        bpmnConverterContext.getDefinitions().addChildElement(process);
        bpmnConverterContext.setLocalProcess(process);
    }

    private void addParticipantProcess(BpmnConverterContext bpmnConverterContext, LocalProcessConversionResult localProcessConversionResult) {
        Process localProcess = bpmnConverterContext.getLocalProcess();
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        Participant participantProcess = modelInstance.newInstance(Participant.class);

        // The participant id is derived from the process id, so a process id of "Process_7" gives
        // "Participant_Process_7".
        participantProcess.setId(String.format("Participant_%s", localProcess.getId()));
        participantProcess.setName(localProcessConversionResult.getName());
        // Marks the participant as an integration process through the Ifl-namespace type
        // attribute, the same attribute the main participant receives.
        participantProcess.setAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type", "IntegrationProcess");
        participantProcess.setProcess(localProcess);
        participantProcess.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));

        bpmnConverterContext.setLocalParticipant(participantProcess);
        bpmnConverterContext.getCollaboration().addChildElement(participantProcess);
    }

    private void setProcessExtensionElements(BpmnConverterContext bpmnConverterContext, Process process) {
        process.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);

        // The fixed property values describe a direct-call local process with a timeout of 30 and
        // transactional handling taken from the calling process.
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "transactionTimeout", "30");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "processType", "directCall");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "componentVersion", "1.1");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(),
                "cmdVariantUri", "ctype::FlowElementVariant/cname::LocalIntegrationProcess/version::1.1.3");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "transactionalHandling", "From Calling Process");
    }
}
