/*
 * Holds the shared, mutable state of one conversion into a single BPMN model instance: the model
 * itself, the main process, an optional local process and exception subprocess, a map from flow
 * components to the BPMN elements built for them, canvas size figures and per-kind id counters.
 * Converters call the use... methods to switch targets. After a switch, getConversionResult,
 * getCurrentProcessId and addChildElementToCurrentProcess all resolve to the same target: the
 * exception subprocess first, then the local process, then the main process. The inc... methods
 * hand out sequence numbers so generated element ids stay distinct within the model.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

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

@Getter
public class BpmnConverterContext {

    private final MainProcessConversionResult mainProcessConversionResult;
    private final BpmnModelInstance modelInstance;
    /**
     * Generic key, value and property element types in one fixed namespace, registered once on
     * this model instance in the constructor so every converter shares the same type objects.
     */
    private final ModelElementType keyElementType;
    private final ModelElementType valueElementType;
    private final ModelElementType propertyElementType;

    @Setter
    private Definitions definitions;
    @Setter
    private Collaboration collaboration;
    @Setter
    private org.camunda.bpm.model.bpmn.instance.Process process;
    @Setter
    private Participant participant;
    @Setter
    private BpmnPlane plane;

    /**
     * useExceptionSubprocess is checked before useLocalProcess everywhere, so when both are true
     * the exception subprocess wins.
     */
    @Setter
    private boolean useLocalProcess;
    @Setter
    private boolean useExceptionSubprocess;

    @Setter
    private org.camunda.bpm.model.bpmn.instance.Process localProcess;
    @Setter
    private SubProcess exceptionSubProcess;
    @Setter
    private Participant localParticipant;
    /**
     * Exception mode reads its result from this object, so useLocalProcessConversionResult must
     * run before exception mode is switched on, or getConversionResult fails with a
     * NullPointerException.
     */
    private LocalProcessConversionResult localProcessConversionResult;

    /**
     * Starts at 50 and only grows here: plus 200 per local process, plus 50 per exception
     * subprocess and plus 150 per component without outgoing edges.
     */
    @Setter
    private int canvasHeight = 50;
    @Setter
    private int localCanvasHeight;
    @Setter
    private int canvasWidth;

    /**
     * Converters put each component here once its element exists; lookups go either through the
     * components' own equals and hashCode or through a field-by-field scan.
     */
    private Map<CPIFlowComponent, ModelElementInstance> graphToBpmn = new HashMap<>();
    private Set<CPIIFlowEdge> handledEdges = new HashSet<>();
    /**
     * Maps a receiver info string to the id of the BPMN element built for it; a later component
     * with the same receiver info replaces the earlier id.
     */
    private Map<String, String> piReceiverInfoToIFlowElementId = new HashMap<>();

    /**
     * Each counter starts at 0 and is pre-incremented, so the first id of a kind ends in 1; no
     * counter is reset when switching between processes.
     */
    private int definitionsCounter = 0;
    private int collaborationCounter = 0;
    private int processCounter = 0;
    private int subProcessCounter = 0;
    private int startEventsCounter = 0;
    private int errorStartEventsCounter = 0;
    private int endEventsCounter = 0;
    private int participantCounter = 0;
    private int participantProcessCounter = 0;
    private int localParticipantProcessCounter = 0;
    private int messageFlowCounter = 0;
    private int sequenceFlowCounter = 0;
    private int messageEventDefinitionCounter = 0;
    private int errorEventDefinitionCounter = 0;
    private int callActivityCounter = 0;
    private int parallelGatewayCounter = 0;
    private int routerCounter = 0;
    private int conditionExpressionCounter = 0;
    private int serviceTaskCounter = 0;

    public BpmnConverterContext(MainProcessConversionResult mainProcessConversionResult) {
        this.mainProcessConversionResult = mainProcessConversionResult;
        this.modelInstance = Bpmn.createEmptyModel();
        this.keyElementType = ((BpmnModelInstanceImpl) modelInstance).registerGenericType(
            "http:///com.sap.ifl.model/Ifl.xsd",
            "key"
        );
        this.valueElementType = ((BpmnModelInstanceImpl) modelInstance).registerGenericType(
            "http:///com.sap.ifl.model/Ifl.xsd",
            "value"
        );
        this.propertyElementType = ((BpmnModelInstanceImpl) modelInstance).registerGenericType(
            "http:///com.sap.ifl.model/Ifl.xsd",
            "property"
        );
    }

    /**
     * Picks the result in the same priority order as the other current-process methods.
     */
    public ConversionResult getConversionResult() {
        if (useExceptionSubprocess) {
            return localProcessConversionResult.getExceptionSubprocessConversionResult();
        }
        if (useLocalProcess) {
            return localProcessConversionResult;
        } else {
            return mainProcessConversionResult;
        }
    }

    /**
     * The field for the chosen container must have been set through its setter first, otherwise
     * getId is called on null.
     */
    public String getCurrentProcessId() {
        if (useExceptionSubprocess) {
            return exceptionSubProcess.getId();
        }
        if (useLocalProcess) {
            return localProcess.getId();
        } else {
            return process.getId();
        }
    }

    /**
     * Starts a new local process: clears exception mode, resets the local canvas height to 50 and
     * grows the overall height by 200, e.g. from 50 to 250 for the first local process.
     */
    public void useLocalProcessConversionResult(LocalProcessConversionResult localProcessConversionResult) {
        this.localProcessConversionResult = localProcessConversionResult;
        this.useLocalProcess = true;
        this.useExceptionSubprocess = false;
        this.localCanvasHeight = 50;
        this.canvasHeight += 200;
    }

    /**
     * Leaves useLocalProcess as it is, so returning to local mode needs
     * setUseExceptionSubprocess(false); only the overall height grows by 50, not
     * localCanvasHeight.
     */
    public void useExceptionSubprocessConversionResult() {
        this.useExceptionSubprocess = true;
        this.canvasHeight += 50;
    }

    public void addChildElementToCurrentProcess(ModelElementInstance child) {
        if (useExceptionSubprocess) {
            exceptionSubProcess.addChildElement(child);
        } else if (useLocalProcess) {
            localProcess.addChildElement(child);
        } else {
            process.addChildElement(child);
        }
    }

    /**
     * Linear scan that matches on name, component type, properties, receiver info and element
     * index with null-safe Objects.equals, returning the first match or null; with several matches
     * the result depends on HashMap iteration order.
     */
    public ModelElementInstance getBpmnElementByCPIFlowComponentParameters(CPIFlowComponent cpiFlowComponent) {
        for (Map.Entry<CPIFlowComponent, ModelElementInstance> entry : getGraphToBpmn().entrySet()) {
            CPIFlowComponent key = entry.getKey();
            if (Objects.equals(cpiFlowComponent.getName(), key.getName())
                    && Objects.equals(cpiFlowComponent.getCpiComponentType(), key.getCpiComponentType())
                    && Objects.equals(cpiFlowComponent.getProperties(), key.getProperties())
                    && Objects.equals(cpiFlowComponent.getReceiverInfo(), key.getReceiverInfo())
                    && Objects.equals(cpiFlowComponent.getElementIndex(), key.getElementIndex())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Hash lookup through the component's own equals and hashCode; returns null for a component
     * never registered.
     */
    public ModelElementInstance getBpmnElementByCPIFlowComponentEqualsMethod(CPIFlowComponent cpiFlowComponent) {
        return getGraphToBpmn().get(cpiFlowComponent);
    }

    //region Counter increments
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
    //endregion
    public void overrideCanvasHeightIfNeeds(CPIFlowComponent cpiFlowComponent) {
        // Adds 150 to both heights when the current result has no outgoing edges for the
        // component, whether the set is empty or null; e.g. heights of 250 and 50 become 400 and
        // 200.
        Set<CPIIFlowEdge> outgoingEdges = getConversionResult().outgoingEdgesOf(cpiFlowComponent);
        if (CollectionUtils.isEmpty(outgoingEdges)) {
            this.canvasHeight += 150;
            this.localCanvasHeight += 150;
        }
    }
}
