/*
 * Creates the skeleton of a BPMN model for the main integration flow: the root definitions, a
 * collaboration, the main process with its participant, and an empty diagram plane. convert calls
 * the steps in a fixed order because each later step relies on what earlier ones stored in the
 * context. The definitions must exist before the collaboration, process and diagram are appended
 * to them, and the participant needs both the process and the collaboration. Each created element
 * is also saved on the context so that other converters, such as the local-process one, can attach
 * their own elements.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.Definitions;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;

public class MainElementsConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext,
            CPIFlowComponent cpiFlowComponent,
            CpiFlowComponentsWithNextAndSameDepth component
    ) {
        addDefinitions(bpmnConverterContext);
        addCollaboration(bpmnConverterContext);
        addProcess(bpmnConverterContext);
        addParticipantProcess(bpmnConverterContext);
        addBpmnDiagramAndPlane(bpmnConverterContext);
    }

    private void addDefinitions(BpmnConverterContext bpmnConverterContext) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        Definitions definitions = modelInstance.newInstance(Definitions.class);
        // setDefinitions makes the definitions the model's root, and they are also kept in the
        // context because every later step here appends to them.
        definitions.setId(String.format("Definitions_%d", bpmnConverterContext.incDefinitionsCounter()));
        definitions.setTargetNamespace("https://camunda.org/examples");
        modelInstance.setDefinitions(definitions);

        bpmnConverterContext.setDefinitions(definitions);
    }

    private void addCollaboration(BpmnConverterContext bpmnConverterContext) {
        Collaboration collaboration = bpmnConverterContext.getModelInstance().newInstance(Collaboration.class);

        // The extension elements are filled in before the collaboration is appended to the
        // definitions. The multicast flag and the namespace mappings come from the main conversion
        // result.
        collaboration.setId(String.format("Collaboration_%d", bpmnConverterContext.incCollaborationCounter()));
        collaboration.setName("Default Collaboration");
        setCollaborationExtensionElements(bpmnConverterContext, collaboration);

        bpmnConverterContext.getDefinitions().addChildElement(collaboration);
        bpmnConverterContext.setCollaboration(collaboration);
    }

    private void addProcess(BpmnConverterContext bpmnConverterContext) {
        Process process = bpmnConverterContext.getModelInstance().newInstance(Process.class);

        process.setId(String.format("Process_%d", bpmnConverterContext.incProcessCounter()));
        process.setName("Integration Process");
        setProcessExtensionElements(bpmnConverterContext, process);

        bpmnConverterContext.getDefinitions().addChildElement(process);
        bpmnConverterContext.setProcess(process);
    }

    private void addParticipantProcess(BpmnConverterContext bpmnConverterContext) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        Participant participantProcess = modelInstance.newInstance(Participant.class);

        // The participant is linked to the process that addProcess stored. It gets an empty
        // extension container, unlike the collaboration and the process, which get properties.
        participantProcess.setId(String.format("Participant_Process_%d", bpmnConverterContext.incParticipantProcessCounter()));
        participantProcess.setName("Integration Process");
        participantProcess.setAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type", "IntegrationProcess");
        participantProcess.setProcess(bpmnConverterContext.getProcess());
        participantProcess.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));

        bpmnConverterContext.setParticipant(participantProcess);
        bpmnConverterContext.getCollaboration().addChildElement(participantProcess);
    }

    private void addBpmnDiagramAndPlane(BpmnConverterContext bpmnConverterContext) {
        BpmnDiagram bpmnDiagram = bpmnConverterContext.getModelInstance().newInstance(BpmnDiagram.class);
        BpmnPlane bpmnPlane = bpmnConverterContext.getModelInstance().newInstance(BpmnPlane.class);

        // The plane is nested in the diagram and kept in the context, while only the diagram is
        // appended to the definitions. The plane starts out empty here.
        bpmnDiagram.setBpmnPlane(bpmnPlane);
        bpmnConverterContext.setPlane(bpmnPlane);
        bpmnConverterContext.getDefinitions().addChildElement(bpmnDiagram);
    }

    private void setCollaborationExtensionElements(BpmnConverterContext bpmnConverterContext, Collaboration collaboration) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        collaboration.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);

        MainProcessConversionResult mainProcessConversionResult = bpmnConverterContext.getMainProcessConversionResult();

        // This property is written only when the flag is true. When the flag is false, the
        // property is left out entirely rather than written as "false".
        if (mainProcessConversionResult.isHasParallelMulticastAndNotUpdatedManuallyYet()) {
            addPropertyAsExtensionElement(bpmnConverterContext,
                    collaboration.getExtensionElements(), "hasParallelMulticastAndNotUpdatedManuallyYet", "true");
        }
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(), "namespaceMapping",
                concatNamespaceMappings(mainProcessConversionResult.getPrefixNamespaceMappings())
        );
        // The remaining collaboration properties are constants and, unlike the two above, do not
        // depend on the conversion result.
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(), "allowedHeaderList", ""
        );
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(), "httpSessionHandling", "None"
        );
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(), "ServerTrace", "false"
        );
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(), "returnExceptionToSender", "false"
        );
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(), "log", "All events"
        );
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(), "componentVersion", "1.2"
        );
        addPropertyAsExtensionElement(bpmnConverterContext,
                collaboration.getExtensionElements(),
                "cmdVariantUri", "ctype::IFlowVariant/cname::IFlowConfiguration/version::1.2.2"
        );
    }

    /**
     * Formats each mapping as "xmlns:prefix=URI" and joins them with semicolons in list order. For
     * example, prefixes ns0 and ns1 mapped to urn:a and urn:b give
     * "xmlns:ns0=urn:a;xmlns:ns1=urn:b". A null list throws NullPointerException at the loop.
     */
    private String concatNamespaceMappings(List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        List<String> namespaceMappings = new ArrayList<>();

        for (PrefixNamespaceMapping prefixNamespaceMapping : prefixNamespaceMappings) {
            namespaceMappings.add(String.format("xmlns:%s=%s", prefixNamespaceMapping.getPrefix(), prefixNamespaceMapping.getURI()));
        }

        return StringUtils.join(namespaceMappings, ";");
    }

    private void setProcessExtensionElements(BpmnConverterContext bpmnConverterContext, Process process) {
        process.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        // Same pattern as for the collaboration: a new container replaces any previous one, and
        // initializePropertyElementType runs before the properties are added.
        initializePropertyElementType(bpmnConverterContext);

        // The main process uses "Required" transactional handling and component version 1.2,
        // whereas the local process converter writes "From Calling Process" and 1.1.
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "transactionTimeout", "30");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "componentVersion", "1.2");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(),
                "cmdVariantUri", "ctype::FlowElementVariant/cname::IntegrationProcess/version::1.2.0"
        );
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "transactionalHandling", "Required");
    }
}
