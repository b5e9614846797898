/*
 * Splits an inbound pipeline profile's main process graph by moving the hand-off to a JMS queue
 * into a local integration process. It takes the first END_MESSAGE_EVENT vertex and cuts the edge
 * from its predecessor. It then builds a local process with a Start, a Send step and a Receiver,
 * joined by a JMS message flow. Finally it wires an idempotent process call, pointing at that
 * local process, between the predecessor and the end event. The shared iflowComponentsCounter
 * supplies the local process number and the process call number. The result list holds at most one
 * element and is empty when the graph has no end message event.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.ExternalCallType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

class ConversionResultSplitterForPipelineInboundProfile extends AbstractConversionResultSplitterForPipelineProfile {

    private static final Logger log = LoggerFactory.getLogger(ConversionResultSplitterForPipelineInboundProfile.class);

    public ConversionResultSplitterForPipelineInboundProfile(IFlowComponentsCounter iflowComponentsCounter) {
        super(iflowComponentsCounter);
    }

    @Override
    public List<LocalProcessConversionResult> split(MainProcessConversionResult mainProcessConversionResult) {
        List<LocalProcessConversionResult> localProcessConversionResults = new ArrayList<>();
        // The inbound profile creates only the idempotent send process, unlike the outbound
        // splitter, which also groups mappings and outbound conversion steps.
        createLocalProcessForIdempotentProcessCall(localProcessConversionResults, mainProcessConversionResult);
        return localProcessConversionResults;
    }

    private void createLocalProcessForIdempotentProcessCall(
            List<LocalProcessConversionResult> localProcessConversionResults,
            ConversionResult conversionResult
    ) {
        // findFirst takes whichever END_MESSAGE_EVENT the vertex set yields first, so if the graph
        // holds several, only that one is rewired.
        Optional<CPIFlowComponent> endMessageEventOptional = conversionResult.vertexSet()
                .stream()
                .filter(cpiFlowComponent -> CPIComponentType.END_MESSAGE_EVENT.equals(cpiFlowComponent.getCpiComponentType()))
                .findFirst();
        // Without an end message event the main graph is left untouched and split returns an empty
        // list.
        if (!endMessageEventOptional.isPresent()) {
            return;
        }
        CPIFlowComponent endMessageEvent = endMessageEventOptional.get();
        // The predecessor is looked up while it is still linked to the end event, because the next
        // line removes that edge.
        CPIFlowComponent componentBeforeProcessCall = getComponentBeforeProcessCall(conversionResult, endMessageEvent);
        conversionResult.removeEdge(componentBeforeProcessCall, endMessageEvent);

        String processCallElementName = "Idempotent Process Call";
        String localProcessName = "Local Integration Process to forward message to JMS queue";

        // The process id uses the number the shared counter returns, so a counter value of 3 gives
        // "Process_Local_3"; the process call built below refers to this id.
        LocalProcessConversionResult localProcessConversionResult = new LocalProcessConversionResult(
                localProcessName,
                format("Process_Local_%d", iflowComponentsCounter.incAndGetLocalIntegrationProcessCounter())
        );

        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start");
        localProcessConversionResult.addVertex(startEvent);

        CPIFlowComponent sendStep = new CPIFlowComponent(CPIComponentType.SEND_STEP, "Send");
        localProcessConversionResult.addVertex(sendStep);

        localProcessConversionResult.addEdge(startEvent, sendStep, new SequenceFlowEdge());

        CPIFlowComponent receiver = new CPIFlowComponent(CPIComponentType.RECEIVER, "Receiver");
        localProcessConversionResult.addVertex(receiver);

        // The Send step reaches the Receiver through a message flow edge, not a sequence flow,
        // carrying the JMS adapter settings.
        localProcessConversionResult.addEdge(sendStep, receiver, buildJmsMessageFlowEdge());

        // The local process is added to the results before the call element is built, and that
        // element only needs its process id.
        localProcessConversionResults.add(localProcessConversionResult);
        // The fourth argument is the expression the idempotent call is keyed on; the inbound
        // profile passes ${property.uniqueID}, while the outbound splitter passes
        // ${property.SplitMessageID}.
        CPIFlowComponent processCallElement = CPIFlowComponentUtils.createIdempotentProcessCallElement(
                localProcessConversionResult.getProcessId(),
                processCallElementName,
                iflowComponentsCounter.incAndGetProcessCallCounter(),
                "${property.uniqueID}"
        );
        conversionResult.addVertex(processCallElement);

        // These two edges restore the chain broken above, so the main flow now runs predecessor,
        // idempotent process call, end message event.
        conversionResult.addEdge(componentBeforeProcessCall, processCallElement, new SequenceFlowEdge());
        conversionResult.addEdge(processCallElement, endMessageEvent, new SequenceFlowEdge());
    }

    /**
     * Builds a new edge on each call, of external call type SEND, whose parameter map gets a fixed
     * set of string entries; nothing in it depends on the converted graph.
     */
    private MessageFlowEdge buildJmsMessageFlowEdge() {
        MessageFlowEdge jmsMessageFlowEdge = new MessageFlowEdge("JMS");
        jmsMessageFlowEdge.setExternalCallType(ExternalCallType.SEND);
        jmsMessageFlowEdge.setComponentType("JMS");
        jmsMessageFlowEdge.getParameters().put("ComponentType", "JMS");
        jmsMessageFlowEdge.getParameters().put("Description", "");
        jmsMessageFlowEdge.getParameters().put("ComponentNS", "sap");
        jmsMessageFlowEdge.getParameters().put("componentVersion", "1.4");
        jmsMessageFlowEdge.getParameters().put("UseMessageCompression", "1");
        jmsMessageFlowEdge.getParameters().put("Name", "JMS");
        jmsMessageFlowEdge.getParameters().put("TransportProtocolVersion", "1.4.0");
        jmsMessageFlowEdge.getParameters().put("ComponentSWCVName", "external");
        jmsMessageFlowEdge.getParameters().put("QueueName_outbound", "{{JMS_Outgoing}}");
        jmsMessageFlowEdge.getParameters().put("system", "Receiver");
        jmsMessageFlowEdge.getParameters().put("EncryptMessage", "1");
        jmsMessageFlowEdge.getParameters().put("RetentionThresholdAlerting", "2");
        jmsMessageFlowEdge.getParameters().put("ExpirationPeriod", "30");
        jmsMessageFlowEdge.getParameters().put("TransportProtocol", "Not Applicable");
        jmsMessageFlowEdge.getParameters().put(
                "cmdVariantUri",
                "ctype::AdapterVariant/cname::sap:JMS/tp::Not Applicable/mp::Not Applicable/direction::Receiver/version::1.4.0"
        );
        jmsMessageFlowEdge.getParameters().put("TransferExchangeProperties", "0");
        jmsMessageFlowEdge.getParameters().put("MessageProtocol", "Not Applicable");
        jmsMessageFlowEdge.getParameters().put("MessageProtocolVersion", "1.4.0");
        jmsMessageFlowEdge.getParameters().put("ComponentSWCVId", "1.4.0");
        jmsMessageFlowEdge.getParameters().put("direction", "Receiver");
        return jmsMessageFlowEdge;
    }
}
