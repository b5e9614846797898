/*
 * Turns CPI flow components into Camunda BPMN model elements. Subclasses implement convert, and
 * the shared helpers here build the pieces. addSequenceFlows takes each edge entering a component
 * in the conversion graph and creates one sequence flow for it. It wires that flow between the
 * BPMN nodes already mapped for both ends, then draws it. Router sources also get a condition
 * expression, gateway-route properties and a default route to an end event. Counters, id maps and
 * the current process all live in the shared BpmnConverterContext, so ids keep increasing across
 * every converter that uses the same context.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawFlow;
import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRouterComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.RoutingRule;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.ConditionExpression;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.ErrorEventDefinition;
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;

public abstract class AbstractConverter {

    private MigrationLogData migrationLogData;

    /**
     * Returns this so the call can be chained right after constructing a converter.
     */
    public AbstractConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * nextCpiFlowComponent carries the components that decide where a router's default end event
     * is placed on the canvas.
     */
    public abstract void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent, CpiFlowComponentsWithNextAndSameDepth nextCpiFlowComponent);

    /**
     * Passes a newly constructed holder instead of null, so the layout code can call its getters
     * without a null check.
     */
    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent) {
        convert(bpmnConverterContext, cpiFlowComponent, new CpiFlowComponentsWithNextAndSameDepth());
    }

    /**
     * Builds one property element holding a key child and a value child, with types taken from the
     * context. initializePropertyElementType must have registered those types first. A null value
     * leaves the value element's text null rather than the string "null".
     */
    protected void addPropertyAsExtensionElement(
        BpmnConverterContext bpmnConverterContext,
        ExtensionElements extensionElements,
        String key,
        Object value
    ) {
        ModelElementInstance property = extensionElements.addExtensionElement("http:///com.sap.ifl.model/Ifl.xsd", "property");
        ModelElementInstance keyElement = bpmnConverterContext.getKeyElementType().newInstance(bpmnConverterContext.getModelInstance());
        ModelElementInstance valueElement = bpmnConverterContext.getValueElementType().newInstance(bpmnConverterContext.getModelInstance());
        property.addChildElement(keyElement);
        property.addChildElement(valueElement);
        keyElement.setTextContent(key);
        valueElement.setTextContent(value != null ? value.toString() : null);
    }

    /**
     * Registers the key and value types as children of the property type, but only while that
     * child list is empty. On the first call the list is empty and both types are added. Later
     * calls see two entries and skip, so repeated calls do not add duplicates.
     */
    protected void initializePropertyElementType(BpmnConverterContext bpmnConverterContext) {
        ModelElementType propertyElementType = bpmnConverterContext.getModelInstance().getModel().getTypeForName("http:///com.sap.ifl.model/Ifl.xsd", "property");
        if (CollectionUtils.isEmpty(propertyElementType.getChildElementTypes())) {
            propertyElementType.getChildElementTypes().addAll(Arrays.asList(
                bpmnConverterContext.getKeyElementType(),
                bpmnConverterContext.getValueElementType()
            ));
        }
    }

    /**
     * Handles the edges entering cpiFlowComponent, one sequence flow per edge. Each source must
     * already have a BPMN node in the context, because the lookup result is cast to FlowNode and
     * passed to connect.
     */
    protected void addSequenceFlows(BpmnConverterContext bpmnConverterContext,
                                    CPIFlowComponent cpiFlowComponent, FlowNode flowNode,
                                    CpiFlowComponentsWithNextAndSameDepth nextCpiFlowComponent) {
        Set<CPIIFlowEdge> incomingEdges = bpmnConverterContext.getConversionResult().incomingEdgesOf(cpiFlowComponent);
        for (CPIIFlowEdge incomingEdge : incomingEdges) {
            SequenceFlow sequenceFlow = bpmnConverterContext.getModelInstance().newInstance(SequenceFlow.class);
            // The id uses whatever incSequenceFlowCounter returns; a value of 3 gives
            // "SequenceFlow_3".
            sequenceFlow.setId(String.format("SequenceFlow_%d", bpmnConverterContext.incSequenceFlowCounter()));

            CPIFlowComponent sourceCpiFlowComponent = bpmnConverterContext.getConversionResult().getEdgeSource(incomingEdge);
            // Only router and parallel multicast sources label the flow with the edge name; flows
            // from other sources stay unnamed.
            if (CPIComponentType.ROUTER.equals(sourceCpiFlowComponent.getCpiComponentType()) ||
                CPIComponentType.PARALLEL_MULTICAST.equals(sourceCpiFlowComponent.getCpiComponentType())
            ) {
                sequenceFlow.setName(incomingEdge.getName());
            }

            if (CPIComponentType.ROUTER.equals(sourceCpiFlowComponent.getCpiComponentType())) {
                CpiRouterComponent cpiRouterComponent = (CpiRouterComponent) sourceCpiFlowComponent;

                // A rule on the router itself takes precedence. Otherwise the rule comes from the
                // edge, and the cast assumes that edges leaving a router are SequenceFlowEdge
                // instances.
                RoutingRule routingRule = cpiRouterComponent.getRoutingRule();
                if (routingRule == null) {
                    routingRule = ((SequenceFlowEdge) incomingEdge).getRoutingRule();
                }
                addGatewayRouteExtensionElements(bpmnConverterContext, sequenceFlow, routingRule.getType());

                // set expression
                ConditionExpression conditionExpression = bpmnConverterContext.getModelInstance().newInstance(ConditionExpression.class);
                // Condition expressions have their own counter, separate from the sequence flow
                // ids.
                conditionExpression.setId(String.format("ConditionExpression_%d", bpmnConverterContext.incConditionExpressionCounter()));
                conditionExpression.setTextContent(routingRule.getRule());
                sequenceFlow.addChildElement(conditionExpression);

                bpmnConverterContext.addChildElementToCurrentProcess(sequenceFlow);

                // The router's node is looked up through the CPI component's equals method, and it
                // must be a FlowNode.
                FlowNode sourceNode = (FlowNode) bpmnConverterContext.getBpmnElementByCPIFlowComponentEqualsMethod(cpiRouterComponent);
                connect(sequenceFlow, sourceNode, flowNode);

                // Runs for every edge leaving the router. It returns early when the context
                // already holds an element for the default end event, and otherwise creates one
                // and records it.
                addDefaultEndEvent(bpmnConverterContext, sourceNode, cpiRouterComponent, nextCpiFlowComponent);
            } else {
                bpmnConverterContext.addChildElementToCurrentProcess(sequenceFlow);

                FlowNode sourceNode = (FlowNode) bpmnConverterContext.getBpmnElementByCPIFlowComponentEqualsMethod(sourceCpiFlowComponent);
                connect(sequenceFlow, sourceNode, flowNode);

                // For a request-reply source that has third-stage receiver info, remembers the id
                // of the node that follows it.
                if (CPIComponentType.REQUEST_REPLY.equals(sourceCpiFlowComponent.getCpiComponentType())) {
                    CpiRequestReplyComponent cpiRequestReplyComponent = (CpiRequestReplyComponent) sourceCpiFlowComponent;
                    if (cpiRequestReplyComponent.getThirdStagePiReceiverInfo() != null) {
                        bpmnConverterContext.getPiReceiverInfoToIFlowElementId().put(cpiRequestReplyComponent.getThirdStagePiReceiverInfo(), flowNode.getId());
                    }
                }
            }

            // The diagram edge is drawn only after source and target have been set by connect.
            DrawFlow.drawBPMNEdge(sequenceFlow, bpmnConverterContext);
        }
    }

    /**
     * Sets both ends on the flow and also registers the flow in the node collections at each end.
     * Both collections are then reordered, so their order no longer follows the order in which
     * flows were added.
     */
    protected void connect(SequenceFlow flow, FlowNode from, FlowNode to) {
        flow.setSource(from);
        from.getOutgoing().add(flow);
        flow.setTarget(to);
        to.getIncoming().add(flow);

        sortSequenceFlowsByStrangeOrder(from.getOutgoing());
        sortSequenceFlowsByStrangeOrder(to.getIncoming());
    }

    /**
     * A null rule type falls back to the XML type's title, so the expressionType property is
     * always filled.
     */
    private void addGatewayRouteExtensionElements(BpmnConverterContext bpmnConverterContext, SequenceFlow sequenceFlow,
                                                  RoutingRule.PIRoutingRuleType type) {
        sequenceFlow.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, sequenceFlow.getExtensionElements(),
            "expressionType", type != null ? type.getTitle() : RoutingRule.PIRoutingRuleType.XML.getTitle());
        addPropertyAsExtensionElement(bpmnConverterContext, sequenceFlow.getExtensionElements(),
            "componentVersion", "1.0");
        addPropertyAsExtensionElement(bpmnConverterContext, sequenceFlow.getExtensionElements(),
            "cmdVariantUri", "ctype::FlowstepVariant/cname::GatewayRoute/version::1.0.0");
    }

    /**
     * Adds a "Default Route" flow from the router's gateway to a new end event and marks it as the
     * gateway default. It does nothing when the default end event is already mapped.
     */
    private void addDefaultEndEvent(BpmnConverterContext bpmnConverterContext, FlowNode sourceNode,
                                    CpiRouterComponent cpiRouterComponent, CpiFlowComponentsWithNextAndSameDepth nextCpiFlowComponent) {
        CpiEndEventComponent defaultEndEventComponent = cpiRouterComponent.getDefaultEndEvent();
        if (bpmnConverterContext.getBpmnElementByCPIFlowComponentParameters(defaultEndEventComponent) != null) {
            //end event has already been drawn to camunda bpmn process, no actions are required here
            return;
        }

        EndEvent endEvent;
        // A default component of type END_EVENT becomes a plain end event; any other type becomes
        // an error end event.
        if (CPIComponentType.END_EVENT.equals(defaultEndEventComponent.getCpiComponentType())) {
            endEvent = addEndEvent(bpmnConverterContext);
        } else {
            endEvent = addErrorEndEvent(bpmnConverterContext);
        }

        //remember the new end event for its default end event component
        bpmnConverterContext.getGraphToBpmn().put(defaultEndEventComponent, endEvent);

        // The default flow takes its id from the same counter as the other sequence flows and is
        // always given the XML route type.
        SequenceFlow defaultSequenceFlow = bpmnConverterContext.getModelInstance().newInstance(SequenceFlow.class);
        defaultSequenceFlow.setId(String.format("SequenceFlow_%d", bpmnConverterContext.incSequenceFlowCounter()));
        defaultSequenceFlow.setName("Default Route");
        addGatewayRouteExtensionElements(bpmnConverterContext, defaultSequenceFlow, RoutingRule.PIRoutingRuleType.XML);
        bpmnConverterContext.addChildElementToCurrentProcess(defaultSequenceFlow);

        connect(defaultSequenceFlow, sourceNode, endEvent);

        // The cast assumes the router's BPMN node is an ExclusiveGateway, since setDefault exists
        // only there.
        ExclusiveGateway exclusiveGateway = (ExclusiveGateway) sourceNode;
        exclusiveGateway.setDefault(defaultSequenceFlow);

        //we need to put end event to specific location in canvas
        drawEndEventForDefaultRoute(bpmnConverterContext, endEvent, cpiRouterComponent.getDepth(), nextCpiFlowComponent);

        // The edge is drawn after the end event shape has been placed by the call above.
        DrawFlow.drawBPMNEdge(defaultSequenceFlow, bpmnConverterContext);
    }

    protected EndEvent addEndEvent(BpmnConverterContext bpmnConverterContext) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        EndEvent endEvent = modelInstance.newInstance(EndEvent.class);

        // Plain and error end events share incEndEventCounter, so "EndEvent_n" ids stay distinct
        // across both kinds.
        endEvent.setId(String.format("EndEvent_%d", bpmnConverterContext.incEndEventCounter()));
        endEvent.setName("End");
        setEndEventExtensionElements(bpmnConverterContext, endEvent);
        bpmnConverterContext.addChildElementToCurrentProcess(endEvent);

        return endEvent;
    }

    protected EndEvent addErrorEndEvent(BpmnConverterContext bpmnConverterContext) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        EndEvent endEvent = modelInstance.newInstance(EndEvent.class);

        endEvent.setId(String.format("EndEvent_%d", bpmnConverterContext.incEndEventCounter()));
        endEvent.setName("Error End");
        setErrorEndEventExtensionElements(bpmnConverterContext, endEvent);
        bpmnConverterContext.addChildElementToCurrentProcess(endEvent);

        return endEvent;
    }

    /**
     * The properties go on the end event's own extension elements.
     */
    private void setEndEventExtensionElements(BpmnConverterContext bpmnConverterContext, EndEvent endEvent) {
        endEvent.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, endEvent.getExtensionElements(),
            "cmdVariantUri", "ctype::FlowstepVariant/cname::EndEvent");
        addPropertyAsExtensionElement(bpmnConverterContext, endEvent.getExtensionElements(),
            "activityType", "EndEvent");
    }

    /**
     * Unlike the plain end event, the properties are attached to a new ErrorEventDefinition. That
     * definition gets its ExtensionElements before it is added to the end event and before any
     * property is written.
     */
    protected void setErrorEndEventExtensionElements(BpmnConverterContext bpmnConverterContext, EndEvent endEvent) {
        ErrorEventDefinition errorEventDefinition = bpmnConverterContext.getModelInstance().newInstance(ErrorEventDefinition.class);
        errorEventDefinition.setId(String.format("ErrorEventDefinition_%d", bpmnConverterContext.incErrorEventDefinitionCounter()));
        errorEventDefinition.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));

        endEvent.addChildElement(errorEventDefinition);

        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, errorEventDefinition.getExtensionElements(),
            "cmdVariantUri", "ctype::FlowstepVariant/cname::ErrorEndEvent");
        addPropertyAsExtensionElement(bpmnConverterContext, errorEventDefinition.getExtensionElements(),
            "activityType", "EndErrorEvent");
    }

    /**
     * Uses multipliers of 0.5, so by default the gap is half the standard spacing.
     */
    private void drawEndEventForDefaultRoute(BpmnConverterContext bpmnConverterContext,
                                             BaseElement boundedElement, int depth,
                                             CpiFlowComponentsWithNextAndSameDepth nextCpiFlowComponent) {
        drawEndEventForDefaultRoute(bpmnConverterContext, boundedElement, depth, nextCpiFlowComponent, 0.5, 0.5);
    }

    /**
     * Scales the standard spacing by the multipliers. For example, with a height spacing of 100
     * and a multiplier of 0.5, height is 50. With three components at the next depth, height
     * becomes 3 × 100 × sizeMultiplayWidth, which is 150, pushing the end event below them.
     */
    protected void drawEndEventForDefaultRoute(BpmnConverterContext bpmnConverterContext,
                                               BaseElement boundedElement, int depth,
                                               CpiFlowComponentsWithNextAndSameDepth nextCpiFlowComponent,
                                               double sizeMultiplayWidth, double sizeMultiplayHeight) {
        int width = (int) (DrawShape.WIDTH_BETWEEN_ELEMENTS * sizeMultiplayWidth);
        int height = (int) (DrawShape.HEIGHT_BETWEEN_ELEMENTS * sizeMultiplayHeight);

        // An empty next-depth list keeps the plain scaled height.
        if (nextCpiFlowComponent.getCpiFlowComponentsWithNextDepth().size() > 0) {
            // here we shift end event in the vertical manner giving more space for other elements in subprocess
            height = (int) (nextCpiFlowComponent.getCpiFlowComponentsWithNextDepth().size() * DrawShape.HEIGHT_BETWEEN_ELEMENTS * sizeMultiplayWidth);
        }
        DrawShape.drawElementShape(bpmnConverterContext, boundedElement, depth, width, height);
    }

    // rebuilds the collection in the iteration order of a map keyed by element id
    private void sortSequenceFlowsByStrangeOrder(Collection<SequenceFlow> sequenceFlows) {
        // Collectors.toMap throws IllegalStateException if two flows share an id. The resulting
        // map's iteration order is not insertion order.
        Map<String, SequenceFlow> map = sequenceFlows.stream()
            .collect(Collectors.toMap(SequenceFlow::getId, Function.identity()));

        // Clears and refills the live collection passed in, so the node's own incoming or outgoing
        // list is rewritten in map order.
        sequenceFlows.clear();
        for (Map.Entry<String, SequenceFlow> entry : map.entrySet()) {
            sequenceFlows.add(entry.getValue());
        }
    }
}
