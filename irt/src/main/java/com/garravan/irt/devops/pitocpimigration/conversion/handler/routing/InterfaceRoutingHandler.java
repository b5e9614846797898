/*
 * Expands a branch by the receiver interface rules configured for its receiver. It finds the
 * ReceiverInterfaces entry in the integrated configuration whose receiver equals the input's
 * receiver. With exactly one rule, it returns one copy of the input carrying that rule and the
 * rule's first interface. Otherwise it adds a parallel multicast component under the parent vertex
 * and returns one branch per rule, each parented to the multicast and labelled by its index.
 * nextHandler hands over to the handler given to the constructor.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.commons.Assert;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceRoutingHandler extends ConversionHandler {

    private static final Logger log = LoggerFactory.getLogger(InterfaceRoutingHandler.class);

    /**
     * Stores the follow-on handler in the field inherited from ConversionHandler; the no-arg
     * constructor below leaves it unassigned here.
     */
    public InterfaceRoutingHandler(ConversionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public Optional<ConversionHandler> nextHandler() {
        // Optional.of rejects null, so nextHandler must have been set.
        return Optional.of(nextHandler);
    }

    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult conversionResult, ConversionInputData conversionInputData) {
        // The receiver is required because it is the key used to pick the matching interfaces
        // entry.
        Assert.notNull(conversionInputData.getReceiver(), "Receiver must be initialized in the input data at the interface routing stage");
        // The first entry whose receiver is equal wins, and no match aborts the conversion with a
        // ConversionException naming the receiver.
        ReceiverInterfaces receiverInterfaces = conversionInputData.getIntegratedConfiguration()
            .getReceiverInterfaces().stream()
            .filter(receiverInterfacesItem -> receiverInterfacesItem.getReceiver().equals(conversionInputData.getReceiver()))
            .findFirst()
            .orElseThrow(() -> new ConversionException(String.format("Couldn't find receiver interfaces information for receiver %s", conversionInputData.getReceiver())));
        List<ConversionInputData> outgoingBranches = new ArrayList<>();
        // A single rule needs no multicast, so the branch keeps the original parent vertex and
        // flow label. Any other count takes the multicast path, and zero rules there adds a
        // multicast with no outgoing branches and returns an empty list.
        if (receiverInterfaces.getReceiverInterfaceRule().size() == 1) {
            IntegratedConfigurationReceiverInterfaceRule rule = receiverInterfaces.getReceiverInterfaceRule().get(0);
            outgoingBranches.add(
                new ConversionInputData(conversionInputData).withReceiverInterfaceRule(
                    rule
                ).withReceiverInterface(rule.getInterface().get(0))
            );
        } else {
            CPIFlowComponent previousVertex = conversionInputData.getParentVertex();
            // The multicast is numbered by counting the existing multicasts before this one is
            // added, so with one already present it becomes "Parallel Multicast 2".
            CPIFlowComponent multicastComponent = createParallelMulticastComponent(
                conversionResult, previousVertex,
                String.format("Parallel Multicast %d", conversionResult.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST) + 1),
                conversionInputData.calculateRoutingInfo()
            );
            for (int i = 0; i < receiverInterfaces.getReceiverInterfaceRule().size(); i++) {
                IntegratedConfigurationReceiverInterfaceRule rule = receiverInterfaces.getReceiverInterfaceRule().get(i);
                ConversionInputData branchData = new ConversionInputData(conversionInputData)
                    .withReceiverInterfaceRule(rule)
                    .withReceiverInterface(rule.getInterface().get(0))
                    .withParentVertex(multicastComponent)
                    .withFlowLabel("m" + i);
                outgoingBranches.add(branchData);
            }
        }
        return outgoingBranches;
    }

    /**
     * Adds a multicast vertex to the result and connects it from the parent with an edge named
     * after the parent, returning the new vertex so branches can hang from it.
     */
    private CPIFlowComponent createParallelMulticastComponent(MainProcessConversionResult resultFromPreviousStage,
                                                              CPIFlowComponent parentVertex,
                                                              String componentName,
                                                              RoutingInfo routingInfo) {
        CPIFlowComponent newVertex = new CPIFlowComponent(
            CPIComponentType.PARALLEL_MULTICAST, componentName, routingInfo
        );
        resultFromPreviousStage.addVertex(newVertex);
        CPIIFlowEdge connection = new SequenceFlowEdge(
                    resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex)
        );
        resultFromPreviousStage.addEdge(
            parentVertex,
            newVertex,
            connection
        );
        return newVertex;
    }

    public InterfaceRoutingHandler() {
    }
}
