/*
 * Adds a diagram edge for a BPMN element to the context's plane with both waypoints at (0,0), so
 * the element appears in the diagram interchange data without any computed routing.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder;

import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnConverterContext;

import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.di.Waypoint;

public class DrawFlow {

    public static void drawBPMNEdge(BaseElement baseElement, BpmnConverterContext bpmnConverterContext) {
        BpmnEdge bpmnEdge = bpmnConverterContext.getModelInstance().newInstance(BpmnEdge.class);
        Waypoint waypoint1 = bpmnConverterContext.getModelInstance().newInstance(Waypoint.class);
        waypoint1.setX(0.0);
        waypoint1.setY(0.0);
        Waypoint waypoint2 = bpmnConverterContext.getModelInstance().newInstance(Waypoint.class);
        waypoint2.setX(0.0);
        waypoint2.setY(0.0);
        // BPMN DI requires an edge to have at least two waypoints, hence the two placeholder
        // points.
        bpmnEdge.getWaypoints().add(waypoint1);
        bpmnEdge.getWaypoints().add(waypoint2);
        bpmnEdge.setBpmnElement(baseElement);
        bpmnConverterContext.getPlane().addChildElement(bpmnEdge);
    }

}
