/*
 * Holds one converted integration process as a directed graph of flow components joined by flow
 * edges, plus a counter used when numbering end events. Subclasses say whether the graph is the
 * main process or a local one. Edge names are worked out from the edges already in the graph, so a
 * name must be computed before its own edge is added.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;

import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;

public abstract class ConversionResult extends DefaultDirectedGraph<CPIFlowComponent, CPIIFlowEdge> {

    /**
     * Counts end events handed out through incAndGetDefaultEndEventsCounter, and is added to the
     * vertex-based total in calculateCountOfEndEvents.
     */
    private int defaultEndEventsCounter = 0;

    private ExceptionSubprocessConversionResult exceptionSubprocessConversionResult;

    public ConversionResult() {
        super(CPIIFlowEdge.class);
    }

    public CPIFlowComponent getRootElement() {
        // Takes whichever vertex the vertex set yields first; on an empty graph next() throws
        // NoSuchElementException.
        return vertexSet().iterator().next();
    }

    public abstract IntegrationProcessType getIntegrationProcessType();

    public int calculateCountOfComponentsByType(CPIComponentType cpiComponentType) {
        return (int) vertexSet().stream()
            .filter(v -> v.getCpiComponentType().equals(cpiComponentType))
            .count();
    }

    public int calculateCountOfEndEvents() {
        return calculateCountOfComponentsByType(CPIComponentType.END_EVENT)
            + calculateCountOfComponentsByType(CPIComponentType.END_MESSAGE_EVENT)
            + calculateCountOfComponentsByType(CPIComponentType.ERROR_END_EVENT)
            + this.defaultEndEventsCounter;
    }

    public String defineSequenceFlowEdgeNameByCPIFlowComponent(CPIFlowComponent sourceCpiFlowComponent) {
        Set<CPIIFlowEdge> outgoingEdges = outgoingEdgesOf(sourceCpiFlowComponent);
        if (sourceCpiFlowComponent.getCpiComponentType().equals(CPIComponentType.PARALLEL_MULTICAST)) {
            // Uses the current number of outgoing edges plus one, so call it before adding the new
            // edge: a multicast that already has two branches gives "Branch 3". Types other than
            // multicast and router get an empty name.
            return String.format("Branch %d", outgoingEdges.size() + 1);
        } else if (sourceCpiFlowComponent.getCpiComponentType().equals(CPIComponentType.ROUTER)) {
            return String.format("Route %d", outgoingEdges.size() + 1);
        }
        return "";
    }

    public String defineMessageFlowEdgeNameByComponentType(String componentType) {
        int count = (int) edgeSet().stream()
            .filter(cpiIFlowEdge -> cpiIFlowEdge instanceof MessageFlowEdge && componentType.equals(((MessageFlowEdge) cpiIFlowEdge).getComponentType()))
            .count();
        // Numbers edges per component type across the whole graph: with two message flow edges of
        // type "A" already present, the result is "A_3".
        return String.format("%s_%d", componentType, count + 1);
    }

    public int incAndGetDefaultEndEventsCounter() {
        // Pre-increment, so the first call returns 1.
        this.defaultEndEventsCounter++;
        return this.defaultEndEventsCounter;
    }

    public ExceptionSubprocessConversionResult getExceptionSubprocessConversionResult() {
        return exceptionSubprocessConversionResult;
    }

    public void setExceptionSubprocessConversionResult(final ExceptionSubprocessConversionResult exceptionSubprocessConversionResult) {
        this.exceptionSubprocessConversionResult = exceptionSubprocessConversionResult;
    }

    public enum IntegrationProcessType {MAIN, LOCAL}
}
