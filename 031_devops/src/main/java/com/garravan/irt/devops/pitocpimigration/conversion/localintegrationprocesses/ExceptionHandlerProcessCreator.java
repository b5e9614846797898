/*
 * Builds the local process that exception subprocesses call; its id Process_ExceptionHandler is
 * the same target that ExceptionSubprocessEnricher uses for its process call. Both variants open
 * with a start event followed by the shared exception-handler Groovy script. With JMS retry
 * selected, the graph continues through a content modifier, a router and a send step to a JMS
 * receiver, joined by a message flow from the inherited createJmsMessageFlowEdge. Otherwise the
 * script leads straight to an error end event. Component numbers come from the counter shared with
 * the other creators, so each call to create uses up counter values.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ExceptionHandlerLocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRouterComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.RoutingRule;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import lombok.AllArgsConstructor;

import java.util.Map;

/**
 * The all-args constructor takes the fields in declaration order, and
 * LocalIntegrationProcessesCreator passes them by position, so reordering the fields changes what
 * each argument fills.
 */
@AllArgsConstructor
class ExceptionHandlerProcessCreator extends LocalIntegrationProcessOperations {

    private MigrationOptions migrationOptions;
    /**
     * This is the main result's external-properties map, not a copy, and the JMS branch may write
     * a jmsQueueName entry into it.
     */
    private Map<String, String> iflowExternalProperties;
    private Map<XsltKey, XsltData> xsltMap;
    /**
     * The same counter instance the other creators use; each router, end event and send step built
     * here advances it.
     */
    private IFlowComponentsCounter iflowComponentsCounter;
    /**
     * Null unless the caller set log data; it is handed on unchanged to the message flow lookup.
     */
    private MigrationLogData migrationLogData;

    LocalProcessConversionResult create() {
        ExceptionHandlerLocalProcessConversionResult exceptionHandlerProcess =
            new ExceptionHandlerLocalProcessConversionResult("Exception Handler Process", "Process_ExceptionHandler");

        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        exceptionHandlerProcess.addVertex(startEvent);
        // The Groovy script directly follows the start event in both branches, so what comes after
        // the script is the only difference between them.
        CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createExceptionHandlerGroovyScriptComponent();
        exceptionHandlerProcess.addVertex(groovyScriptComponent);
        exceptionHandlerProcess.addEdge(startEvent, groovyScriptComponent, new SequenceFlowEdge());

        // This must match the condition in LocalIntegrationProcessesCreator, which builds the
        // retry process only for JMS retry; both sides use the same jmsQueueName option for their
        // JMS ends.
        if (MigrationOptions.RetryType.JMS.equals(this.migrationOptions.getRetryType())) {
            // Creates the property RetryRoute from CamelFailureRouteId, which the retry process's
            // router compares against process ids, and sets the body from the originalPayload
            // property.
            ContentModifier contentModifier = ContentModifier.builder()
                .bodyType(ContentModifierBodyType.EXPRESSION)
                .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>property</cell><cell id='Value'>CamelFailureRouteId</cell><cell id='Default'></cell><cell id='Name'>RetryRoute</cell><cell id='Datatype'></cell></row>")
                .headerTable("")
                .wrapContent("${property.originalPayload}")
                .build();

            CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set original payload", null);
            exceptionHandlerProcess.addVertex(contentModifierComponent);
            exceptionHandlerProcess.addEdge(groovyScriptComponent, contentModifierComponent, new SequenceFlowEdge());

            // The router name continues the seeded router count: if the counter stands at 2 when
            // this runs, the increment returns 3 and the name is "Router 3". Its rule requires
            // both initialRunning and needToRetry to be 'true'.
            CpiRouterComponent cpiRouterComponent = new CpiRouterComponent(
                String.format("Router %d", this.iflowComponentsCounter.incAndGetRouterCounter()),
                RoutingRule.builder()
                    .rule("${property.initialRunning} = 'true' and ${property.needToRetry} = 'true'")
                    .type(RoutingRule.PIRoutingRuleType.NON_XML)
                    .build()
            );
            // The Error End is attached to the router as its default end, not added as a vertex
            // itself, and its index comes from the end-event counter.
            CpiEndEventComponent defaultEndEvent = new CpiEndEventComponent(CPIComponentType.ERROR_END_EVENT, "Error End");
            defaultEndEvent.setElementIndex(this.iflowComponentsCounter.incAndGetEndEventCounter());
            cpiRouterComponent.setDefaultEndEvent(defaultEndEvent);

            exceptionHandlerProcess.addVertex(cpiRouterComponent);
            exceptionHandlerProcess.addEdge(contentModifierComponent, cpiRouterComponent, new SequenceFlowEdge());

            // Send steps share the request-reply counter: with 4 request-reply components seeded
            // and none taken since, this is "Send Step 5".
            CPIFlowComponent sendStepComponent = new CPIFlowComponent(
                CPIComponentType.SEND_STEP,
                String.format("Send Step %d", this.iflowComponentsCounter.incAndGetRequestReplyCounter())
            );
            exceptionHandlerProcess.addVertex(sendStepComponent);
            exceptionHandlerProcess.addEdge(cpiRouterComponent, sendStepComponent, new SequenceFlowEdge());

            // The receiver has no sequence-flow edge and is reached only through the message flow
            // added below.
            CPIFlowComponent jmsReceiver = new CPIFlowComponent(CPIComponentType.RECEIVER, "JMS_Receiver");
            exceptionHandlerProcess.addVertex(jmsReceiver);

            // Passing false selects the RECEIVER-direction JMS XSLT. If none is found, the edge
            // comes back marked not found with a manual action logged, and it is still added to
            // the graph.
            MessageFlowEdge jmsMessageFlowEdge = createJmsMessageFlowEdge(
                this.iflowExternalProperties,
                exceptionHandlerProcess,
                this.xsltMap,
                this.migrationOptions.getJmsQueueName(),
                false,
                this.migrationLogData
            );

            exceptionHandlerProcess.addEdge(sendStepComponent, jmsReceiver, jmsMessageFlowEdge);
        } else {
            // Without JMS retry, the script ends directly in an error end event, which here is
            // added as a vertex.
            CpiEndEventComponent defaultEndEvent = new CpiEndEventComponent(CPIComponentType.ERROR_END_EVENT, "Error End");
            defaultEndEvent.setElementIndex(this.iflowComponentsCounter.incAndGetEndEventCounter());
            exceptionHandlerProcess.addVertex(defaultEndEvent);
            exceptionHandlerProcess.addEdge(groovyScriptComponent, defaultEndEvent, new SequenceFlowEdge());
        }

        return exceptionHandlerProcess;
    }
}
