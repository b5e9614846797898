/*
 * Builds the local integration process with id Process_ExceptionHandler, which the process calls
 * made by ExceptionSubprocessEnricher target by that same id. Each method creates a new result and
 * adds vertices and sequence-flow edges, starting from a start event. The local-processes variant
 * branches on the retry type. For JMS retry it restores the payload, routes, and sends to a JMS
 * receiver. Otherwise it stops in an error end event. The pipeline variant only sets a custom
 * status and ends normally. Element numbers come from the shared IFlowComponentsCounter, so each
 * call here advances counters that the splitters and RetryProcessCreator also use.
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
import lombok.RequiredArgsConstructor;

import java.util.Map;

@RequiredArgsConstructor
class ExceptionHandlerProcessCreator extends LocalIntegrationProcessOperations {

    /**
     * Read for the retry type and, in the JMS branch, for the queue name.
     */
    private final MigrationOptions migrationOptions;

    /**
     * External properties of the converted flow. Together with xsltMap and migrationLogData, it is
     * only handed on to createJmsMessageFlowEdge.
     */
    private final Map<String, String> iflowExternalProperties;

    private final Map<XsltKey, XsltData> xsltMap;

    /**
     * Shared with the splitter and the retry creator of the same run, so every incAndGet call here
     * shifts the numbers that later components receive.
     */
    private final IFlowComponentsCounter iflowComponentsCounter;

    private final MigrationLogData migrationLogData;

    /**
     * The chain is start, then groovy script, then one of two endings. With JMS retry it continues
     * to a content modifier, a router, a send step and a JMS receiver. Otherwise it goes to a
     * single error end event. A null retry type takes the else branch, because equals is called on
     * the constant.
     */
    LocalProcessConversionResult createForLocalProcessesProfile() {
        // The id must stay equal to the process-call target used in ExceptionSubprocessEnricher,
        // or the error subprocesses would call a process that is not there.
        ExceptionHandlerLocalProcessConversionResult exceptionHandlerProcess = new ExceptionHandlerLocalProcessConversionResult(
            "Exception Handler Process",
            "Process_ExceptionHandler"
        );
        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        exceptionHandlerProcess.addVertex(startEvent);
        CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createExceptionHandlerGroovyScriptComponent();
        exceptionHandlerProcess.addVertex(groovyScriptComponent);
        exceptionHandlerProcess.addEdge(startEvent, groovyScriptComponent, new SequenceFlowEdge());

        // JMS retry: restore the original payload and, if a retry is needed, send it to the JMS queue
        if (MigrationOptions.RetryType.JMS.equals(migrationOptions.getRetryType())) {
            // The body expression is ${property.originalPayload}, so the body is set from that
            // property. The property row creates a property RetryRoute with the value
            // CamelFailureRouteId.
            ContentModifier contentModifier = ContentModifier.builder()
                .bodyType(ContentModifierBodyType.EXPRESSION)
                .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>property</cell><cell id='Value'>CamelFailureRouteId</cell><cell id='Default'></cell><cell id='Name'>RetryRoute</cell><cell id='Datatype'></cell></row>")
                .headerTable("")
                .wrapContent("${property.originalPayload}")
                .build();
            CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set original payload", null);
            exceptionHandlerProcess.addVertex(contentModifierComponent);
            exceptionHandlerProcess.addEdge(groovyScriptComponent, contentModifierComponent, new SequenceFlowEdge());

            // The router number continues from the routers already counted: with two in the main
            // process, this one is Router 3. A message reaches the send step only when both
            // initialRunning and needToRetry are the string 'true'.
            CpiRouterComponent routerComponent = new CpiRouterComponent(
                String.format("Router %d", iflowComponentsCounter.incAndGetRouterCounter()),
                RoutingRule.builder()
                    .rule("${property.initialRunning} = 'true' and ${property.needToRetry} = 'true'")
                    .type(RoutingRule.PIRoutingRuleType.NON_XML)
                    .build()
            );
            // This end event is attached to the router as its default route rather than added as a
            // vertex. Its index continues the end-event count.
            CpiEndEventComponent defaultEndEvent = new CpiEndEventComponent(CPIComponentType.ERROR_END_EVENT, "Error End");
            defaultEndEvent.setElementIndex(iflowComponentsCounter.incAndGetEndEventCounter());
            routerComponent.setDefaultEndEvent(defaultEndEvent);
            exceptionHandlerProcess.addVertex(routerComponent);
            exceptionHandlerProcess.addEdge(contentModifierComponent, routerComponent, new SequenceFlowEdge());

            // Named from the request-reply counter, so send steps and request-reply steps share
            // one numbering sequence.
            CPIFlowComponent sendStep = new CPIFlowComponent(
                CPIComponentType.SEND_STEP,
                String.format("Send Step %d", iflowComponentsCounter.incAndGetRequestReplyCounter())
            );
            exceptionHandlerProcess.addVertex(sendStep);
            exceptionHandlerProcess.addEdge(routerComponent, sendStep, new SequenceFlowEdge());

            CPIFlowComponent receiverComponent = new CPIFlowComponent(CPIComponentType.RECEIVER, "JMS_Receiver");
            exceptionHandlerProcess.addVertex(receiverComponent);
            // Built by the inherited helper with the configured queue name. This message flow is
            // the only link from the send step to the receiver vertex.
            MessageFlowEdge jmsMessageFlowEdge = createJmsMessageFlowEdge(
                iflowExternalProperties,
                exceptionHandlerProcess,
                xsltMap,
                migrationOptions.getJmsQueueName(),
                false,
                migrationLogData
            );
            exceptionHandlerProcess.addEdge(sendStep, receiverComponent, jmsMessageFlowEdge);
        } else {
            // Without JMS retry, the handler ends right after the groovy script in an error end
            // event, which is added as an ordinary vertex.
            CpiEndEventComponent defaultEndEvent = new CpiEndEventComponent(CPIComponentType.ERROR_END_EVENT, "Error End");
            defaultEndEvent.setElementIndex(iflowComponentsCounter.incAndGetEndEventCounter());
            exceptionHandlerProcess.addVertex(defaultEndEvent);
            exceptionHandlerProcess.addEdge(groovyScriptComponent, defaultEndEvent, new SequenceFlowEdge());
        }
        return exceptionHandlerProcess;
    }

    /**
     * The chain is start, a content modifier, then a normal end event. No counter is advanced, and
     * none of the injected options or maps are read.
     */
    LocalProcessConversionResult createForPipelineProfile() {
        ExceptionHandlerLocalProcessConversionResult exceptionHandlerProcess = new ExceptionHandlerLocalProcessConversionResult(
            "Local Integration Process - Exception Handling",
            "Process_ExceptionHandler"
        );
        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        exceptionHandlerProcess.addVertex(startEvent);

        // The row creates the property SAP_MessageProcessingLogCustomStatus with the constant
        // value RetryViaParentFlow.
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>RetryViaParentFlow</cell><cell id='Default'></cell><cell id='Name'>SAP_MessageProcessingLogCustomStatus</cell><cell id='Datatype'></cell></row>")
            .headerTable("")
            .wrapContent("")
            .build();
        CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set custom status");
        exceptionHandlerProcess.addVertex(contentModifierComponent);
        exceptionHandlerProcess.addEdge(startEvent, contentModifierComponent, new SequenceFlowEdge());

        CPIFlowComponent endEvent = new CPIFlowComponent(CPIComponentType.END_EVENT, "End Event");
        exceptionHandlerProcess.addVertex(endEvent);
        exceptionHandlerProcess.addEdge(contentModifierComponent, endEvent, new SequenceFlowEdge());
        return exceptionHandlerProcess;
    }
}
