/*
 * Places BPMN element shapes on the context's diagram plane. The public entry points compute
 * coordinates, where x is the component depth times 200 plus an offset and y is the current canvas
 * height plus an offset. A private overload then picks the shape size from the element type, and
 * the six-argument overload builds the BpmnShape with its Bounds. Three of the entry points then
 * ask the context to override its canvas height for the component, so later shapes are placed
 * against the updated height.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder;

import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnConverterContext;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import java.util.List;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.CallActivity;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;

public class DrawShape {

    /**
     * Horizontal distance per depth level, so a component at depth 3 starts at x = 600 before any
     * offset.
     */
    public static final int WIDTH_BETWEEN_ELEMENTS = 200;
    public static final int HEIGHT_BETWEEN_ELEMENTS = 150;
    public static final int X_OFFSET_FOR_CPI_FLOW_COMPONENTS_WITH_THE_SAME_DEPTH = 50;

    public static void drawElementShape(BpmnConverterContext bpmnConverterContext, BaseElement element, CPIFlowComponent cpiFlowComponent) {
        drawElementShape(bpmnConverterContext, element, cpiFlowComponent.getDepth(), 0, 0);
        bpmnConverterContext.overrideCanvasHeightIfNeeds(cpiFlowComponent);
    }

    public static void drawElementShape(BpmnConverterContext bpmnConverterContext, BaseElement element, CPIFlowComponent cpiFlowComponent,
                                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {

            int yOffset = 0;
            // Centres vertically against the next-depth components: with n of them the offset is
            // (n - 1) * 150 / 2 in integer arithmetic, so 3 gives 150, 2 gives 75, and 0 or 1 give
            // 0.
            if (cpiFlowComponentsWithNextAndSameDepth.getCpiFlowComponentsWithNextDepth().size() > 0) {
                yOffset = ((cpiFlowComponentsWithNextAndSameDepth.getCpiFlowComponentsWithNextDepth().size() - 1)
                        * HEIGHT_BETWEEN_ELEMENTS) / 2;
            }

            drawElementShapeWithCpiFlowComponentsWithTheSameDepth(bpmnConverterContext, element, cpiFlowComponent,
                    cpiFlowComponentsWithNextAndSameDepth.getCpiFlowComponentsWithSameDepth(), yOffset);
    }

    public static void drawElementShapeAfterMainProcess(BpmnConverterContext bpmnConverterContext, BaseElement element, CPIFlowComponent cpiFlowComponent) {
        // Shapes drawn after the main process sit 500 units right of the canvas width, at the
        // current canvas height.
        int x = bpmnConverterContext.getCanvasWidth() + 500;
        int y = bpmnConverterContext.getCanvasHeight();
        drawElementShape(bpmnConverterContext, element, x, y);
        bpmnConverterContext.overrideCanvasHeightIfNeeds(cpiFlowComponent);
    }

    /**
     * Does not update the canvas height itself; the callers that need it do so afterwards.
     */
    public static void drawElementShape(BpmnConverterContext bpmnConverterContext, BaseElement element, int depth, int xOffset, int yOffset) {
        int x = depth * WIDTH_BETWEEN_ELEMENTS + xOffset;
        int y = bpmnConverterContext.getCanvasHeight() + yOffset;
        drawElementShape(bpmnConverterContext, element, x, y);
    }

    public static void drawElementShape(BpmnConverterContext bpmnConverterContext, BaseElement element, int x, int y, int height, int width) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        BpmnShape bpmnShape = modelInstance.newInstance(BpmnShape.class);
        bpmnShape.setBpmnElement(element);
        Bounds bounds = modelInstance.newInstance(Bounds.class);
        bounds.setX(x);
        bounds.setY(y);
        bounds.setHeight(height);
        bounds.setWidth(width);
        bpmnShape.setBounds(bounds);
        bpmnConverterContext.getPlane().addChildElement(bpmnShape);
    }

    private static void drawElementShape(BpmnConverterContext bpmnConverterContext, BaseElement element, int x, int y) {
        int height;
        int width;
        // Participants get 150 high by 100 wide, call activities and service tasks get 60 by 120,
        // and every other element gets a 50 by 50 box.
        if (element instanceof Participant) {
            height = 150;
            width = 100;
        } else if (element instanceof CallActivity || element instanceof ServiceTask) {
            height = 60;
            width = 120;
        } else {
            height = 50;
            width = 50;
        }
        drawElementShape(bpmnConverterContext, element, x, y, height, width);
    }

    private static void drawElementShapeWithCpiFlowComponentsWithTheSameDepth(
        BpmnConverterContext bpmnConverterContext,
        BaseElement element,
        CPIFlowComponent cpiFlowComponent,
        List<CPIFlowComponent> cpiFlowComponentsWithTheSameDepth,
        int yOffset
    ) {

        int xOffset = 0;
        // Staggers components that share a depth: xOffset is -|index - size / 2| * 50, so with
        // four components, indices 0 to 3 get -100, -50, 0 and -50; a lone component gets 0.
        if (cpiFlowComponentsWithTheSameDepth.size() > 1) {
            int cpiFlowComponentInCpiFlowComponentsWithTheSameDepthIndex = cpiFlowComponentsWithTheSameDepth.indexOf(cpiFlowComponent);
            xOffset =
                -Math.abs(cpiFlowComponentInCpiFlowComponentsWithTheSameDepthIndex - cpiFlowComponentsWithTheSameDepth.size() / 2)
                    * X_OFFSET_FOR_CPI_FLOW_COMPONENTS_WITH_THE_SAME_DEPTH;
        }
        drawElementShape(bpmnConverterContext, element, cpiFlowComponent.getDepth(), xOffset, yOffset);
        bpmnConverterContext.overrideCanvasHeightIfNeeds(cpiFlowComponent);
    }
}
