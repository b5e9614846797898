/*
 * Replaces an end message event in a converted graph with a Send step, a Request Reply step or a
 * plain end event, and decides from an outgoing message flow edge whether a call is one-way or
 * request-reply. Subclasses share the components counter held here, so every generated step and
 * end event name takes its number from that single counter instance.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.ExternalCallType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AbstractConversionResultSplitter {

    private static final Logger log = LoggerFactory.getLogger(AbstractConversionResultSplitter.class);

    /**
     * Shared by subclasses. Each increment both numbers the new component and advances the count
     * for later ones, so names stay distinct across every split that uses the same counter.
     */
    protected final IFlowComponentsCounter iflowComponentsCounter;

    /**
     * With outgoing edges, the event becomes a Send or Request Reply step that carries its
     * receiver and routing info. With none, it becomes a default-named end event. Send Step and
     * Request Reply names both draw on the request-reply counter, so the two kinds share one
     * number sequence. For example, a Send Step 1 followed by a request-reply call gives Request
     * Reply 2.
     */
    protected CPIFlowComponent createNewComponentInsteadOfEndMessageEvent(CPIFlowComponent endMessageEvent,
                                                                        Set<CPIIFlowEdge> endMessageEventOutgoingEdges) {
        CPIFlowComponent newCpiFlowComponent;
        if (!endMessageEventOutgoingEdges.isEmpty()) {
            ExternalCallType externalCallType = defineExternalCallType(endMessageEventOutgoingEdges);
            if (ExternalCallType.SEND.equals(externalCallType)) {
                newCpiFlowComponent = new CPIFlowComponent(
                        CPIComponentType.SEND_STEP,
                        String.format("Send Step %d", iflowComponentsCounter.incAndGetRequestReplyCounter()),
                        endMessageEvent.getReceiverInfo(),
                        endMessageEvent.getRoutingInfo()
                );
            } else {
                CpiRequestReplyComponent cpiRequestReplyComponent = new CpiRequestReplyComponent(
                        String.format("Request Reply %d", iflowComponentsCounter.incAndGetRequestReplyCounter()),
                        endMessageEvent.getReceiverInfo(),
                        null,
                        endMessageEvent.getRoutingInfo()
                );
                // Records that this step replaced an end message event.
                cpiRequestReplyComponent.setCreatedFromEndMessageEvent(true);
                newCpiFlowComponent = cpiRequestReplyComponent;
            }
        } else {
            newCpiFlowComponent = CpiEndEventComponent.createEndEventWithDefaultName(
                    endMessageEvent.getRoutingInfo(),
                    iflowComponentsCounter.incAndGetEndEventCounter()
            );
        }
        return newCpiFlowComponent;
    }

    /**
     * Only the first edge in the set's iteration order is inspected, and it must be a
     * MessageFlowEdge because of the cast. An explicit call type on that edge wins. Otherwise FTP,
     * or SOAP whose MessageProtocol parameter is Plain SOAP, gives SEND. Everything else,
     * including an empty set or a SOAP edge with any other MessageProtocol value, gives
     * REQUEST_REPLY.
     */
    protected ExternalCallType defineExternalCallType(Set<CPIIFlowEdge> outgoingEdges) {
        if (outgoingEdges.isEmpty()) {
            return ExternalCallType.REQUEST_REPLY;
        }
        MessageFlowEdge messageFlowEdge = (MessageFlowEdge) outgoingEdges.iterator().next();
        if (messageFlowEdge.getExternalCallType() != null) {
            return messageFlowEdge.getExternalCallType();
        }
        if ("FTP".equals(messageFlowEdge.getComponentType())) {
            return ExternalCallType.SEND;
        }
        if ("SOAP".equals(messageFlowEdge.getComponentType())
                && "Plain SOAP".equals(messageFlowEdge.getParameters().get("MessageProtocol"))) {
            return ExternalCallType.SEND;
        }
        return ExternalCallType.REQUEST_REPLY;
    }

    public AbstractConversionResultSplitter(final IFlowComponentsCounter iflowComponentsCounter) {
        this.iflowComponentsCounter = iflowComponentsCounter;
    }
}
