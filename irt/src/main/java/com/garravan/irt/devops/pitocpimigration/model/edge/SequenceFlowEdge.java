package com.garravan.irt.devops.pitocpimigration.model.edge;

import com.garravan.irt.devops.pitocpimigration.model.component.RoutingRule;

import lombok.Getter;
import lombok.Setter;

/**
 * A sequence flow between two steps of a process. A flow leaving a router is named after its route
 * and may carry the routing rule of that route.
 */
public class SequenceFlowEdge extends CPIIFlowEdge {

    @Getter
    @Setter
    private RoutingRule routingRule;

    public SequenceFlowEdge() {
        super("");
    }

    public SequenceFlowEdge(String name) {
        super(name);
    }

    @Override
    public CPIIFlowEdge copy() {
        SequenceFlowEdge sequenceFlowEdge = new SequenceFlowEdge(getName());
        sequenceFlowEdge.getParameters().putAll(getParameters());
        sequenceFlowEdge.routingRule = routingRule;
        return sequenceFlowEdge;
    }
}
