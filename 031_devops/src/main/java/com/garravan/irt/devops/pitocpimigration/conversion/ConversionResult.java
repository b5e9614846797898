/*
 * Holds an integration process as a jgrapht directed graph of flow components joined by flow
 * edges, and derives counts and edge names from it. Subclasses state whether the process is the
 * main one or a local one. Edge names are computed from the edges already present, so a name must
 * be requested before its new edge is added.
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
     * Extra end-event count, raised only by incAndGetDefaultEndEventsCounter and added to the
     * typed end-event vertices in calculateCountOfEndEvents.
     */
    private int defaultEndEventsCounter = 0;

    public ConversionResult() {
        super(CPIIFlowEdge.class);
    }

    /**
     * Returns the first vertex the vertex set yields; on an empty graph the iterator throws
     * NoSuchElementException.
     */
    public CPIFlowComponent getRootElement() {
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

    /**
     * Numbering follows the current outgoing edges: a router with two outgoing edges yields Route
     * 3, and a multicast with none yields Branch 1; other component types get an empty name.
     */
    public String defineSequenceFlowEdgeNameByCPIFlowComponent(CPIFlowComponent sourceCpiFlowComponent) {
        Set<CPIIFlowEdge> outgoingEdges = this.outgoingEdgesOf(sourceCpiFlowComponent);
        if (sourceCpiFlowComponent.getCpiComponentType().equals(CPIComponentType.PARALLEL_MULTICAST)) {
            return String.format("Branch %d", (outgoingEdges.size() + 1));
        } else if (sourceCpiFlowComponent.getCpiComponentType().equals(CPIComponentType.ROUTER)) {
            return String.format("Route %d", (outgoingEdges.size() + 1));
        } else {
            return "";
        }
    }

    /**
     * Counts message flow edges with the same component type; e.g. with one HTTP edge present,
     * HTTP gives HTTP_2.
     */
    public String defineMessageFlowEdgeNameByComponentType(String componentType) {
        int count = (int) this.edgeSet().stream()
            .filter(e -> e instanceof MessageFlowEdge && componentType.equals(((MessageFlowEdge) e).getComponentType()))
            .count();

        return String.format("%s_%d", componentType, count + 1);
    }

    /**
     * Starts at 0, so the first call returns 1.
     */
    public int incAndGetDefaultEndEventsCounter() {
        this.defaultEndEventsCounter++;
        return this.defaultEndEventsCounter;
    }

    public enum IntegrationProcessType {
        MAIN, LOCAL
    }
}
