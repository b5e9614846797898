/*
 * Base for the handlers that turn a routing condition into a router component in the flow graph.
 * Subclasses supply where the condition comes from, an optional branch id used in the router name,
 * and the split type. handle extracts the condition and renders it to text through
 * ConditionExtractor. It then adds a router with its own default end event to the shared result
 * graph, links the router from the input's parent vertex, and returns a single branch hanging
 * below the router. For B2B profiles, a missing condition or a condition that renders to no text,
 * the input is returned unchanged and the graph is untouched.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.SplitType;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRouterComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.RoutingRule;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConditionalRoutingHandler extends ConversionHandler {

    private static final Logger log = LoggerFactory.getLogger(ConditionalRoutingHandler.class);
    /**
     * When the rendered condition equals exactly this string, a manual-action message is logged
     * for the router.
     */
    private static final String CHANGE_IT_MANUALLY_CONDITION = "changeit[.='manually']";
    private final ConditionExtractor conditionExtractor;

    public ConditionalRoutingHandler(ConditionExtractor conditionExtractor) {
        this.conditionExtractor = conditionExtractor;
    }

    /**
     * An empty result means this input gets no router.
     */
    protected abstract Optional<Condition> extractConditionsFromInput(ConversionInputData inputData);

    /**
     * When present, the router is named "R<n>: <id>"; otherwise it is named "Router <n>".
     */
    protected abstract Optional<String> fetchRoutingBranchId(ConversionInputData inputData);

    protected abstract SplitType getSplitType();

    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData input) {
        // B2B scenarios pass through without a router.
        if (ProfileType.B2B_SCENARIO.equals(input.getMigrationOptions().getProfileType())) {
            return Collections.singletonList(input); //no conditions conversion for b2b
        }
        return extractConditionsFromInput(input)
            .map(condition -> {
                // Routers already in the result plus one, so with two existing routers this one is
                // "R3: <id>" or "Router 3". The count must be taken before addVertex below, or the
                // new router would count itself.
                int routerNumber = resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.ROUTER) + 1;
                String routerName = fetchRoutingBranchId(input)
                    .map(routingBranchId -> String.format("R%d: %s", routerNumber, routingBranchId))
                    .orElse(String.format("Router %d", routerNumber));
                return conditionExtractor.extractCondition(
                        condition.getAtomicConditionBlock(),
                        routerName, input.getMigrationLogData()
                    ).map(conditionAsString -> {
                        CpiRouterComponent routerVertex = new CpiRouterComponent(
                            routerName,
                            RoutingRule.builder().rule(conditionAsString).type(definePIRoutingRuleType(conditionAsString)).build(),
                                input.calculateRoutingInfo(), getSplitType()
                        );
                        CpiEndEventComponent defaultEnd = new CpiEndEventComponent(
                            CPIComponentType.END_EVENT, "End"
                        );
                        // The index comes from a counter kept in the shared result, which is
                        // advanced once for each router created here.
                        defaultEnd.setElementIndex(resultFromPreviousStage.incAndGetDefaultEndEventsCounter());
                        routerVertex.setDefaultEndEvent(defaultEnd);
                        resultFromPreviousStage.addVertex(routerVertex);

                        CPIFlowComponent parentVertex = input.getParentVertex();
                        // The edge name is derived from the parent vertex, so the parent must be
                        // set on the input before this handler runs.
                        CPIIFlowEdge connection = new SequenceFlowEdge(
                                   resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex)
                        );
                        resultFromPreviousStage.addEdge(
                            parentVertex,
                            routerVertex,
                            connection
                        );

                        if (CHANGE_IT_MANUALLY_CONDITION.equals(conditionAsString)) {
                            MigrationLogger.addMessage(
                                    input.getMigrationLogData(),
                                    MigrationLogType.MANUAL_ACTION_REQUIRED,
                                    MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                                    "It was created from an external Receiver Rule which is not fully supported. It must be changed manually.",
                                    routerName
                            );
                        }

                        // Later handlers attach below the router because it becomes the parent
                        // vertex of the returned copy. The flow label is prefixed, so "m0" becomes
                        // "r:m0".
                        return Collections.singletonList(new ConversionInputData(input)
                            .withReceiverRule(input.getReceiverDeterminationRule())
                            .withParentVertex(routerVertex)
                            .withFlowLabel("r:" + input.getFlowLabel())
                        );
                    })
                    .orElseGet(() -> Collections.singletonList(input));
            })
            .orElseGet(() -> Collections.singletonList(input));
    }

    /**
     * Defines Routing Rule Type as NON_XML if the condition refers to a header or a property, otherwise as XML
     */
    private RoutingRule.PIRoutingRuleType definePIRoutingRuleType(String conditionAsString) {
        // "${header.x} = 'a'" gives NON_XML and "/a/b = 'c'" gives XML, and a match on either
        // prefix is enough for NON_XML.
        return conditionAsString.contains("${header.") || conditionAsString.contains("${property.") ? RoutingRule.PIRoutingRuleType.NON_XML : RoutingRule.PIRoutingRuleType.XML;
    }
}
