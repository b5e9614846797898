/*
 * Assembles the "Retry Process" local process graph: a JMS sender feeds a start event, then a
 * content modifier that sets initialRunning to false, then a router. The router sends messages
 * whose SAPJMSRetries header is null or '0' to an error end event. For each given local process,
 * it adds a route that calls that process when retries are at least '1' and the RetryRoute
 * property equals its process id. Every route ends in its own end event. A shared counter supplies
 * element indices for end events and process calls, so the creation order decides their numbering.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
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

import java.util.List;
import java.util.Map;

/**
 * The all-args constructor takes parameters in field declaration order.
 */
@AllArgsConstructor
class RetryProcessCreator extends LocalIntegrationProcessOperations {

    private MigrationOptions migrationOptions;
    private Map<String, String> iflowExternalProperties;
    private Map<XsltKey, XsltData> xsltMap;
    /**
     * Shared with the other creators of the same iflow, so indices drawn here affect theirs.
     */
    private IFlowComponentsCounter iflowComponentsCounter;
    private MigrationLogData migrationLogData;

    /**
     * Each entry in the list becomes one router branch. An empty list leaves only the error branch
     * and the default end.
     */
    LocalProcessConversionResult create(
        List<LocalProcessConversionResult> localProcessConversionResults
    ) {
        LocalProcessConversionResult retryProcessConversionResult = new LocalProcessConversionResult(
            "Retry Process",
            "Process_Retry"
        );

        CPIFlowComponent jmsSender = new CPIFlowComponent(CPIComponentType.SENDER, "JMS_Sender");
        retryProcessConversionResult.addVertex(jmsSender);

        CPIFlowComponent jmsStartMessageEvent = new CPIFlowComponent(CPIComponentType.START_MESSAGE_EVENT, "Start Event");
        retryProcessConversionResult.addVertex(jmsStartMessageEvent);

        // true selects the sender direction. If no XSLT is found, the flagged edge is still added
        // between sender and start event.
        MessageFlowEdge jmsMessageFlowEdge = createJmsMessageFlowEdge(
            iflowExternalProperties,
            retryProcessConversionResult,
            xsltMap,
            this.migrationOptions.getJmsQueueName(),
            true,
            migrationLogData
        );

        retryProcessConversionResult.addEdge(
            jmsSender,
            jmsStartMessageEvent,
            jmsMessageFlowEdge
        );

        // The property table row creates a constant property initialRunning with the value false;
        // no headers are set.
        ContentModifier initialRunningContentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>false</cell>" +
                "<cell id='Default'></cell><cell id='Name'>initialRunning</cell><cell id='Datatype'></cell></row>")
            .headerTable("")
            .wrapContent("")
            .build();

        CPIFlowComponent initialRunningScript = CPIFlowComponentUtils.createContentModifier(
            initialRunningContentModifier,
            "Set initialRunning to false",
            null
        );
        retryProcessConversionResult.addVertex(initialRunningScript);
        retryProcessConversionResult.addEdge(
            jmsStartMessageEvent,
            initialRunningScript,
            new SequenceFlowEdge()
        );

        CpiRouterComponent cpiRouterComponent = new CpiRouterComponent("Router Retry", null);
        CpiEndEventComponent defaultEnd = new CpiEndEventComponent(
            CPIComponentType.END_EVENT,
            "End"
        );
        // The default end draws its index before the error end and before the per-route ends, so
        // indices follow creation order.
        defaultEnd.setElementIndex(this.iflowComponentsCounter.incAndGetEndEventCounter());
        cpiRouterComponent.setDefaultEndEvent(defaultEnd);
        retryProcessConversionResult.addVertex(cpiRouterComponent);
        retryProcessConversionResult.addEdge(
            initialRunningScript,
            cpiRouterComponent,
            new SequenceFlowEdge()
        );

        CpiEndEventComponent cpiEndEventComponent = new CpiEndEventComponent(
            CPIComponentType.ERROR_END_EVENT,
            "First run is ignored",
            null,
            null
        );
        cpiEndEventComponent.setElementIndex(this.iflowComponentsCounter.incAndGetEndEventCounter());

        // Named from the router, as every route edge below is.
        SequenceFlowEdge errorEndEventSequenceFlowEdge = new SequenceFlowEdge(
            retryProcessConversionResult.defineSequenceFlowEdgeNameByCPIFlowComponent(cpiRouterComponent)
        );

        // For example, a message with no SAPJMSRetries header, or with the value '0', is a first
        // delivery and ends in the "First run is ignored" error end.
        errorEndEventSequenceFlowEdge.setRoutingRule(
            RoutingRule.builder()
                .rule("${header.SAPJMSRetries} = null or ${header.SAPJMSRetries} = '0'")
                .type(RoutingRule.PIRoutingRuleType.NON_XML)
                .build()
        );

        retryProcessConversionResult.addVertex(cpiEndEventComponent);
        retryProcessConversionResult.addEdge(
            cpiRouterComponent,
            cpiEndEventComponent,
            errorEndEventSequenceFlowEdge
        );

        // For process id Process_1, the rule becomes "${header.SAPJMSRetries} >= '1' and
        // ${property.RetryRoute} = 'Process_1'".
        for (LocalProcessConversionResult localProcessConversionResult : localProcessConversionResults) {

            // The call's index comes from the process-call counter, which is separate from the
            // end-event counter.
            CPIFlowComponent processCallElement = CPIFlowComponentUtils.createProcessCallElement(
                localProcessConversionResult.getProcessId(),
                localProcessConversionResult.getName(),
                this.iflowComponentsCounter.incAndGetProcessCallCounter()
            );

            retryProcessConversionResult.addVertex(processCallElement);

            SequenceFlowEdge sequenceFlowEdge = new SequenceFlowEdge(
                retryProcessConversionResult.defineSequenceFlowEdgeNameByCPIFlowComponent(cpiRouterComponent)
            );
            sequenceFlowEdge.setRoutingRule(
                RoutingRule.builder()
                    .rule(
                        String.format(
                            "${header.SAPJMSRetries} >= '1' and ${property.RetryRoute} = '%s'",
                            localProcessConversionResult.getProcessId()
                        )
                    )
                    .type(RoutingRule.PIRoutingRuleType.NON_XML)
                    .build()
            );

            retryProcessConversionResult.addEdge(
                cpiRouterComponent,
                processCallElement,
                sequenceFlowEdge
            );

            // Each route gets its own end event rather than sharing the router's default end.
            CPIFlowComponent cpiEndNextEventComponent = new CpiEndEventComponent(CPIComponentType.END_EVENT, "End Event");
            cpiEndNextEventComponent.setElementIndex(this.iflowComponentsCounter.incAndGetEndEventCounter());
            retryProcessConversionResult.addVertex(cpiEndNextEventComponent);

            retryProcessConversionResult.addEdge(
                processCallElement,
                cpiEndNextEventComponent,
                new SequenceFlowEdge()
            );
        }

        return retryProcessConversionResult;
    }
}
