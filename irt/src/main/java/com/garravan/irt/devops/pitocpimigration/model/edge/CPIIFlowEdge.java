package com.garravan.irt.devops.pitocpimigration.model.edge;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.jgrapht.graph.DefaultEdge;

/**
 * An edge of an iFlow graph: a named connection between two flow components with the parameters
 * that the iFlow keeps on it. Equality stays that of the object, as the graph needs: two edges with
 * the same name and parameters are different edges.
 */
public abstract class CPIIFlowEdge extends DefaultEdge {

    @Getter
    @Setter
    private String name;

    @Getter
    private final Map<String, Object> parameters = new HashMap<>();

    protected CPIIFlowEdge(String name) {
        this.name = name;
    }

    /**
     * A new edge of the same kind with the same name and parameters, not yet in any graph.
     */
    public abstract CPIIFlowEdge copy();

    /**
     * The component the edge leaves; null while the edge is in no graph.
     */
    public CPIFlowComponent getSourceVertex() {
        return (CPIFlowComponent) getSource();
    }

    /**
     * The component the edge enters; null while the edge is in no graph.
     */
    public CPIFlowComponent getTargetVertex() {
        return (CPIFlowComponent) getTarget();
    }
}
