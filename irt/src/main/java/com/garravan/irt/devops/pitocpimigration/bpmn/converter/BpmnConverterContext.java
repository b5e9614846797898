/*
 * Holds the shared, changing state for one conversion of a CPI flow graph into a Camunda BPMN
 * model: the model instance, the BPMN containers being filled, canvas sizes, a map from flow
 * components to the BPMN elements made for them, and one ID counter per element kind. Two flags,
 * useLocalProcess and useExceptionSubprocess, pick the current target, and getConversionResult,
 * getCurrentProcessId and addChildElementToCurrentProcess all give the exception subprocess
 * priority over the local process, then fall back to the main process. Callers switch targets with
 * useLocalProcessConversionResult and useExceptionSubprocessConversionResult, which also move the
 * layout values. The process, local process and subprocess fields are filled by callers through
 * setters and must be set before any method that reads them for the active target, or a
 * NullPointerException follows.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections4.CollectionUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.impl.BpmnModelInstanceImpl;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.Definitions;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;

public class BpmnConverterContext {

    @Getter
    private final MainProcessConversionResult mainProcessConversionResult;
    @Getter
    private final BpmnModelInstance modelInstance;
    /**
     * The key, value and property types are registered once in the constructor under one fixed
     * namespace, so elements of these generic types can be created in this model instance.
     */
    @Getter
    private final ModelElementType keyElementType;
    @Getter
    private final ModelElementType valueElementType;
    @Getter
    private final ModelElementType propertyElementType;

    @Getter
    @Setter
    private Definitions definitions;
    @Getter
    @Setter
    private Collaboration collaboration;
    @Getter
    @Setter
    private org.camunda.bpm.model.bpmn.instance.Process process;
    @Getter
    @Setter
    private Participant participant;
    @Getter
    @Setter
    private BpmnPlane plane;
    @Getter
    @Setter
    private boolean useLocalProcess;
    /**
     * Checked before useLocalProcess wherever both matter, so an exception subprocess inside a
     * local process still counts as the exception subprocess.
     */
    @Getter
    @Setter
    private boolean useExceptionSubprocess;
    @Getter
    @Setter
    private org.camunda.bpm.model.bpmn.instance.Process localProcess;
    @Getter
    @Setter
    private SubProcess exceptionSubProcess;
    @Getter
    @Setter
    private Participant localParticipant;
    /**
     * Has no setter: it is set only through useLocalProcessConversionResult, so the result, the
     * flags and the layout values change together.
     */
    @Getter
    private LocalProcessConversionResult localProcessConversionResult;

    /**
     * Starts at 50 and only grows: 200 for each switch to a local process, 50 for each exception
     * subprocess, and DrawShape.HEIGHT_BETWEEN_ELEMENTS for each component without outgoing edges.
     */
    @Getter
    @Setter
    private int canvasHeight = 50;
    /**
     * Reset to 50 on each switch to a local process, so every local process measures its own
     * height from the same start.
     */
    @Getter
    @Setter
    private int localCanvasHeight;
    @Getter
    @Setter
    private int canvasWidth;
    /**
     * Becomes 250 when an exception subprocess is entered from the main process, and is reset to 0
     * on each switch to a local process.
     */
    @Getter
    @Setter
    private int additionalXOffset;

    /**
     * Keyed by CPIFlowComponent, so lookups through get depend on that class's equals and
     * hashCode; getBpmnElementByCPIFlowComponentParameters compares chosen fields instead.
     */
    @Getter
    private Map<CPIFlowComponent, ModelElementInstance> graphToBpmn = new HashMap<>();
    @Getter
    private Set<CPIIFlowEdge> handledEdges = new HashSet<>();
    @Getter
    private Map<String, String> piReceiverInfoToIFlowElementId = new HashMap<>();
    /**
     * Lombok generates no getter here because getReceiverNames is written by hand below; that
     * method creates the set on first use, so callers never get null.
     */
    @Getter
    @Setter
    private Set<String> receiverNames;

    // ------------ counters -------------

    @Getter
    private int definitionsCounter = 0;
    @Getter
    private int collaborationCounter = 0;
    @Getter
    private int processCounter = 0;
    @Getter
    private int subProcessCounter = 0;

    @Getter
    private int startEventsCounter = 0;
    @Getter
    private int errorStartEventsCounter = 0;
    @Getter
    private int endEventsCounter = 0;

    @Getter
    private int participantCounter = 0;
    @Getter
    private int participantProcessCounter = 0;
    @Getter
    private int localParticipantProcessCounter = 0;

    @Getter
    private int messageFlowCounter = 0;
    @Getter
    private int sequenceFlowCounter = 0;

    @Getter
    private int messageEventDefinitionCounter = 0;
    @Getter
    private int errorEventDefinitionCounter = 0;

    @Getter
    private int callActivityCounter = 0;
    @Getter
    private int parallelGatewayCounter = 0;
    @Getter
    private int routerCounter = 0;
    @Getter
    private int conditionExpressionCounter = 0;

    @Getter
    private int serviceTaskCounter = 0;


    /**
     * The cast relies on Bpmn.createEmptyModel returning BpmnModelInstanceImpl, the class that
     * offers registerGenericType; the types are registered here, before any converter creates
     * elements of them.
     */
    public BpmnConverterContext(MainProcessConversionResult mainProcessConversionResult) {
        this.mainProcessConversionResult = mainProcessConversionResult;
        this.modelInstance = Bpmn.createEmptyModel();
        BpmnModelInstanceImpl modelInstanceImpl = (BpmnModelInstanceImpl) modelInstance;
        this.keyElementType = modelInstanceImpl.registerGenericType("http:///com.sap.ifl.model/Ifl.xsd", "key");
        this.valueElementType = modelInstanceImpl.registerGenericType("http:///com.sap.ifl.model/Ifl.xsd", "value");
        this.propertyElementType = modelInstanceImpl.registerGenericType("http:///com.sap.ifl.model/Ifl.xsd", "property");
    }

    /**
     * Picks one of four results from the two flags; for example exception on and local off gives
     * the main result's exception subprocess result. If useLocalProcess is turned on through its
     * setter rather than useLocalProcessConversionResult, localProcessConversionResult may still
     * be null and the local branches throw NullPointerException.
     */
    public ConversionResult getConversionResult() {

        if (useExceptionSubprocess && useLocalProcess) {

            return localProcessConversionResult.getExceptionSubprocessConversionResult();

        } else if (useExceptionSubprocess && !useLocalProcess) {

            return mainProcessConversionResult.getExceptionSubprocessConversionResult();

        } else if (!useExceptionSubprocess && useLocalProcess) {

            return localProcessConversionResult;

        } else {

            return mainProcessConversionResult;

        }
    }

    /**
     * Same priority as addChildElementToCurrentProcess: exception subprocess, then local process,
     * then main process.
     */
    public String getCurrentProcessId() {
        if (useExceptionSubprocess) {
            return exceptionSubProcess.getId();
        } else if (useLocalProcess) {
            return localProcess.getId();
        } else {
            return process.getId();
        }
    }

    /**
     * Ignores the exception flag, so the exception subprocess converter uses it as the parent that
     * the new subprocess is added to.
     */
    public org.camunda.bpm.model.bpmn.instance.Process getMainOrLocalProcess() {
        return useLocalProcess ? localProcess : process;
    }

    public Set<String> getReceiverNames() {
        if (receiverNames == null) {
            receiverNames = new HashSet<>();
        }
        return receiverNames;
    }

    /**
     * Clears the exception flag so following elements go straight into the local process. Example:
     * from the starting height of 50, the first switch raises canvasHeight to 250 and sets
     * localCanvasHeight to 50.
     */
    public void useLocalProcessConversionResult(LocalProcessConversionResult localProcessConversionResult) {
        this.localProcessConversionResult = localProcessConversionResult;
        this.useLocalProcess = true;
        this.useExceptionSubprocess = false;
        this.localCanvasHeight = 50;
        this.additionalXOffset = 0;
        canvasHeight += 200;
    }

    /**
     * Leaves useLocalProcess as it is, so the result resolves to the local or main process's
     * exception subprocess; the 250 offset applies only inside the main process. It does not set
     * exceptionSubProcess, which must be set before elements are added to the current process.
     */
    public void useExceptionSubprocessConversionResult() {
        this.useExceptionSubprocess = true;
        if (!useLocalProcess) {
            this.additionalXOffset = 250;
        }
        canvasHeight += 50;
    }

    public void addChildElementToCurrentProcess(ModelElementInstance modelElementInstance) {
        if (useExceptionSubprocess) {
            this.exceptionSubProcess.addChildElement(modelElementInstance);
        } else if (useLocalProcess) {
            this.localProcess.addChildElement(modelElementInstance);
        } else {
            this.process.addChildElement(modelElementInstance);
        }
    }

    /**
     * Linear scan that matches on name, type, properties, receiver info and element index. It
     * returns the first match in HashMap iteration order, or null when nothing matches, as the
     * element type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T extends ModelElementInstance> T getBpmnElementByCPIFlowComponentParameters(CPIFlowComponent cpiFlowComponent) {
        for (Map.Entry<CPIFlowComponent, ModelElementInstance> entry : getGraphToBpmn().entrySet()) {
            CPIFlowComponent key = entry.getKey();
            // Objects.equals counts two nulls as equal, so components whose compared fields are
            // all null match each other.
            if (Objects.equals(cpiFlowComponent.getName(), key.getName()) &&
                Objects.equals(cpiFlowComponent.getCpiComponentType(), key.getCpiComponentType()) &&
                Objects.equals(cpiFlowComponent.getProperties(), key.getProperties()) &&
                Objects.equals(cpiFlowComponent.getReceiverInfo(), key.getReceiverInfo()) &&
                Objects.equals(cpiFlowComponent.getElementIndex(), key.getElementIndex())) {
                // Unchecked cast: if T differs from the stored element's type, the
                // ClassCastException appears at the caller's assignment, not here.
                return (T) entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns null when no key equals the component under CPIFlowComponent's equals.
     */
    public ModelElementInstance getBpmnElementByCPIFlowComponentEqualsMethod(CPIFlowComponent cpiFlowComponent) {
        return getGraphToBpmn().get(cpiFlowComponent);
    }

    /**
     * Each counter starts at 0 and is pre-incremented, so the first value returned is 1; the
     * counters are per context, so the numbers are unique only within one kind in one conversion.
     */
    public int incDefinitionsCounter() {
        return ++definitionsCounter;
    }

    public int incCollaborationCounter() {
        return ++collaborationCounter;
    }

    public int incProcessCounter() {
        return ++processCounter;
    }

    public int incSubProcessCounter() {
        return ++subProcessCounter;
    }

    public int incParticipantProcessCounter() {
        return ++participantProcessCounter;
    }

    public int incLocalParticipantProcessCounter() {
        return ++localParticipantProcessCounter;
    }

    public int incParticipantCounter() {
        return ++participantCounter;
    }

    public int incStartEventsCounter() {
        return ++startEventsCounter;
    }

    public int incErrorStartEventsCounter() {
        return ++errorStartEventsCounter;
    }

    public int incMessageFlowCounter() {
        return ++messageFlowCounter;
    }

    public int incSequenceFlowCounter() {
        return ++sequenceFlowCounter;
    }

    public int incMessageEventDefinitionCounter() {
        return ++messageEventDefinitionCounter;
    }

    public int incErrorEventDefinitionCounter() {
        return ++errorEventDefinitionCounter;
    }

    public int incEndEventCounter() {
        return ++endEventsCounter;
    }

    public int incCallActivityCounter() {
        return ++callActivityCounter;
    }

    public int incParallelGatewayCounter() {
        return ++parallelGatewayCounter;
    }

    public int incRouterCounter() {
        return ++routerCounter;
    }

    public int incConditionExpressionCounter() {
        return ++conditionExpressionCounter;
    }


    public int incServiceTaskCounter() {
        return ++serviceTaskCounter;
    }

    /**
     * Reads outgoing edges from whichever result is current; CollectionUtils.isEmpty treats null
     * like an empty set. Both the main and the local height grow, whichever process is active.
     */
    public void overrideCanvasHeightIfNeeds(CPIFlowComponent cpiFlowComponent) {
        Set<CPIIFlowEdge> outgoingEdges = getConversionResult().outgoingEdgesOf(cpiFlowComponent);
        if (CollectionUtils.isEmpty(outgoingEdges)) {
            // for components with no outgoing edges
            canvasHeight += DrawShape.HEIGHT_BETWEEN_ELEMENTS;
            localCanvasHeight += DrawShape.HEIGHT_BETWEEN_ELEMENTS;
        }
    }

}
