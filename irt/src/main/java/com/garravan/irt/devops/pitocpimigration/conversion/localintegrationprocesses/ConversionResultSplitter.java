/*
 * Splits a converted integration-process graph into separate local integration processes and
 * rewires the source graph to call them. split first looks for a parallel multicast in the main
 * graph, then runs the same search once in each local process it produced. Only if neither pass
 * finds anything does it fall back to an ordered list of anchors: two named content modifiers,
 * then a start message event. For each anchor, the targets of its outgoing edges are grouped by
 * routing info, and each group becomes one new local process. In the source graph, each branch is
 * deleted and replaced by a process call element followed by an end event. All generated names
 * take numbers from the shared IFlowComponentsCounter, so the order of these calls fixes the
 * numbering.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.ExternalCallType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRequestReplyComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Slf4j
@RequiredArgsConstructor
class ConversionResultSplitter {

    /**
     * Shared by every step of a split, so the process-call, end-event, request-reply and
     * local-process numbers stay unique across the main process and all local processes built from
     * it.
     */
    private final IFlowComponentsCounter iflowComponentsCounter;

    /**
     * Mutates the given graph in place and returns the extracted local processes. Only two levels
     * are searched: local processes produced by the second pass are not scanned again.
     */
    public List<LocalProcessConversionResult> split(MainProcessConversionResult mainProcessConversionResult) {
        List<LocalProcessConversionResult> localConversionResults = createLocalProcessesAfterParallelMulticast(mainProcessConversionResult, iflowComponentsCounter);

        // Results go into a copy so the loop below can iterate the first-level list while
        // appending the second-level results.
        List<LocalProcessConversionResult> allLocalConversionResults = new ArrayList<>(localConversionResults);
        for (LocalProcessConversionResult localConversionResult : localConversionResults) {
            allLocalConversionResults.addAll(createLocalProcessesAfterParallelMulticast(localConversionResult, iflowComponentsCounter));
        }

        // The fallback anchors apply only when no parallel multicast was found at either level.
        if (allLocalConversionResults.isEmpty()) {
            allLocalConversionResults.addAll(createLocalProcessesIfParallelMulticastDoesntExist(mainProcessConversionResult, iflowComponentsCounter));
        }
        log.debug("initial graph was split to the main process and {} local processes", allLocalConversionResults.size());

        // An exception subprocess is added to every extracted local process, including those from
        // the fallback path.
        if (!allLocalConversionResults.isEmpty()) {
            ExceptionSubprocessEnricher exceptionSubprocessEnricher = new ExceptionSubprocessEnricher();
            for (LocalProcessConversionResult localProcessConversionResult : allLocalConversionResults) {
                exceptionSubprocessEnricher.addExceptionSubprocess(localProcessConversionResult, iflowComponentsCounter);
            }
        }
        return allLocalConversionResults;
    }

    private List<LocalProcessConversionResult> createLocalProcessesAfterParallelMulticast(ConversionResult conversionResult, IFlowComponentsCounter iflowComponentsCounter) {
        // A single predicate, so only the first parallel multicast found in vertex order becomes
        // the split point per call.
        List<FirstElementSearchFunction> firstElementSearchFunctionList = Collections.singletonList(cpiFlowComponent ->
                CPIComponentType.PARALLEL_MULTICAST.equals(cpiFlowComponent.getCpiComponentType())
        );
        return createLocalProcessesAfterFirstElementOfSpecificType(conversionResult, firstElementSearchFunctionList, iflowComponentsCounter);
    }

    private List<LocalProcessConversionResult> createLocalProcessesIfParallelMulticastDoesntExist(ConversionResult conversionResult, IFlowComponentsCounter iflowComponentsCounter) {

        // Order matters: each predicate is tried against all vertices before the next one is
        // tried. A component named "Extended Receiver Determination" therefore wins over "Add
        // SAP_Sender", and the start message event is used only when neither exists.
        List<FirstElementSearchFunction> firstElementSearchFunctionOrderedList = Arrays.asList(
                cpiFlowComponent -> CPIComponentType.CONTENT_MODIFIER.equals(cpiFlowComponent.getCpiComponentType())
                        && "Extended Receiver Determination".equals(cpiFlowComponent.getName()),
                cpiFlowComponent -> CPIComponentType.CONTENT_MODIFIER.equals(cpiFlowComponent.getCpiComponentType())
                        && "Add SAP_Sender".equals(cpiFlowComponent.getName()),
                cpiFlowComponent -> CPIComponentType.START_MESSAGE_EVENT.equals(cpiFlowComponent.getCpiComponentType())
        );

        return createLocalProcessesAfterFirstElementOfSpecificType(conversionResult, firstElementSearchFunctionOrderedList, iflowComponentsCounter);
    }

    private List<LocalProcessConversionResult> createLocalProcessesAfterFirstElementOfSpecificType(ConversionResult conversionResult,
                                                                                                   List<FirstElementSearchFunction> firstElementSearchFunctionOrderedList,
                                                                                                   IFlowComponentsCounter iflowComponentsCounter) {
        CPIFlowComponent firstElementOfSpecificType = getFirstElementOfSpecificType(conversionResult, firstElementSearchFunctionOrderedList);
        // When nothing matches, the graph is left untouched and no local processes are produced.
        if (firstElementOfSpecificType == null) {
            return Collections.emptyList();
        }

        Map<RoutingInfo, List<CPIFlowComponent>> routingInfoToFirstComponentInTheBranch = getRoutingBranchIdToFirstComponentInTheBranch(conversionResult, firstElementOfSpecificType);
        return splitConversionResult(conversionResult, firstElementOfSpecificType, routingInfoToFirstComponentInTheBranch, iflowComponentsCounter);
    }

    /**
     * The outer loop runs over the predicates and the inner loop over the vertices. Among several
     * matching vertices, the iteration order of vertexSet decides which one wins.
     */
    private CPIFlowComponent getFirstElementOfSpecificType(ConversionResult conversionResult, List<FirstElementSearchFunction> firstElementSearchFunctionOrderedList) {
        for (FirstElementSearchFunction firstElementSearchFunction : firstElementSearchFunctionOrderedList) {
            for (CPIFlowComponent cpiFlowComponent : conversionResult.vertexSet()) {
                if (firstElementSearchFunction.matches(cpiFlowComponent)) {
                    return cpiFlowComponent;
                }
            }
        }
        return null;
    }

    private Map<RoutingInfo, List<CPIFlowComponent>> getRoutingBranchIdToFirstComponentInTheBranch(ConversionResult conversionResult, CPIFlowComponent cpiFlowComponent) {
        // LinkedHashMap keeps the order of the outgoing edges, so local processes are numbered in
        // that order. Example: edges to A(r1), B(r2) and C(r1) give {r1:[A,C], r2:[B]}.
        Map<RoutingInfo, List<CPIFlowComponent>> routingBranchIdToFirstComponentInTheBranch = new LinkedHashMap<>();
        for (CPIIFlowEdge outgoingEdge : conversionResult.outgoingEdgesOf(cpiFlowComponent)) {
            CPIFlowComponent targetVertex = outgoingEdge.getTargetVertex();
            RoutingInfo routingInfo = targetVertex.getRoutingInfo();
            // Targets whose RoutingInfo objects are equal share one list and later one local
            // process.
            List<CPIFlowComponent> firstComponentInTheBranchList = routingBranchIdToFirstComponentInTheBranch.computeIfAbsent(routingInfo, k -> new ArrayList<>());
            firstComponentInTheBranchList.add(targetVertex);
        }
        return routingBranchIdToFirstComponentInTheBranch;
    }

    /**
     * For each routing group, one local process is built from the first branch only. Every branch
     * in the group, the first included, is then removed from the source graph and replaced by its
     * own process call and end event. So the contents of later branches in the same group are
     * dropped rather than copied.
     */
    private List<LocalProcessConversionResult> splitConversionResult(ConversionResult conversionResult,
                                                                     CPIFlowComponent localSubprocessPrecedingComponent,
                                                                     Map<RoutingInfo, List<CPIFlowComponent>> routingInfoToFirstComponentInTheBranch,
                                                                     IFlowComponentsCounter iflowComponentsCounter
    ) {
        List<LocalProcessConversionResult> localProcessConversionResults = new ArrayList<>();

        for (Map.Entry<RoutingInfo, List<CPIFlowComponent>> entry : routingInfoToFirstComponentInTheBranch.entrySet()) {
            RoutingInfo routingInfo = entry.getKey();
            List<CPIFlowComponent> firstComponentInTheBranchList = entry.getValue();

            CPIFlowComponent firstComponentInTheFirstBranchWithCommonRoutingBranchId = firstComponentInTheBranchList.get(0);

            // Moving happens before deletion because createLocalProcessConversionResult walks the
            // still-intact branch in the source graph.
            List<CPIFlowComponent> firstLevelOfComponentsWhichShouldBeMoved = getFirstLevelOfComponentsWhichShouldBeMoved(conversionResult, firstComponentInTheFirstBranchWithCommonRoutingBranchId);
            LocalProcessConversionResult localProcessConversionResult = createLocalProcessConversionResult(conversionResult,
                    routingInfo,
                    firstLevelOfComponentsWhichShouldBeMoved,
                    iflowComponentsCounter
            );
            localProcessConversionResults.add(localProcessConversionResult);

            for (CPIFlowComponent firstComponentInTheBranch : firstComponentInTheBranchList) {
                // The edge is copied before deleting, because deleting the branch's first
                // component also loses this edge. The copy keeps its attributes when the process
                // call is linked in its place.
                CPIIFlowEdge copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement =
                        conversionResult.getEdge(localSubprocessPrecedingComponent, firstComponentInTheBranch).copy();
                // For a router, only its children and their descendants are deleted, so the router
                // itself stays and receives the process call in connectProcessCallElement.
                for (CPIFlowComponent child : getFirstLevelOfComponentsWhichShouldBeMoved(conversionResult, firstComponentInTheBranch)) {
                    deleteVertices(conversionResult, child);
                }

                // Each branch gets its own call with a fresh counter number, so a group of two
                // branches yields two calls pointing at the same local process ID.
                CPIFlowComponent processCallElement = CPIFlowComponentUtils.createProcessCallElement(
                        localProcessConversionResult.getProcessId(),
                        routingInfo.getRoutingBranchId(),
                        iflowComponentsCounter.incAndGetProcessCallCounter()
                );
                conversionResult.addVertex(processCallElement);

                // The call ends in its own end event, because the branch's original continuation
                // has just been deleted.
                CPIFlowComponent endEvent = CpiEndEventComponent.createEndEventWithDefaultName(routingInfo, iflowComponentsCounter.incAndGetEndEventCounter());
                conversionResult.addVertex(endEvent);
                conversionResult.addEdge(processCallElement, endEvent, new SequenceFlowEdge());

                connectProcessCallElement(conversionResult,
                        localSubprocessPrecedingComponent,
                        firstComponentInTheBranch, processCallElement,
                        copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement
                );
            }
        }

        return localProcessConversionResults;
    }

    /**
     * A router stays in the graph with its children removed, so the call is attached after the
     * router with a plain sequence flow. Any other first component was deleted, so the call takes
     * its place behind the preceding component, using the copied edge.
     */
    private void connectProcessCallElement(ConversionResult conversionResult,
                                           CPIFlowComponent localSubprocessPrecedingComponent,
                                           CPIFlowComponent firstComponentInTheBranch,
                                           CPIFlowComponent processCallElement,
                                           CPIIFlowEdge copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement) {
        if (CPIComponentType.ROUTER.equals(firstComponentInTheBranch.getCpiComponentType())) {
            conversionResult.addEdge(firstComponentInTheBranch, processCallElement, new SequenceFlowEdge());
        } else {
            conversionResult.addEdge(localSubprocessPrecedingComponent, processCallElement, copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement);
        }
    }

    /**
     * Non-router components are moved as they are. For a router, its direct targets are moved
     * instead, in edge order. A router with no outgoing edges yields an empty list, leaving the
     * new local process with only its start part.
     */
    private List<CPIFlowComponent> getFirstLevelOfComponentsWhichShouldBeMoved(ConversionResult conversionResult, CPIFlowComponent firstComponentInTheBranch) {
        if (!CPIComponentType.ROUTER.equals(firstComponentInTheBranch.getCpiComponentType())) {
            return Collections.singletonList(firstComponentInTheBranch);
        }

        List<CPIFlowComponent> routerChildren = new ArrayList<>();
        for (CPIIFlowEdge outgoingEdge : conversionResult.outgoingEdgesOf(firstComponentInTheBranch)) {
            routerChildren.add(outgoingEdge.getTargetVertex());
        }
        return routerChildren;
    }

    private LocalProcessConversionResult createLocalProcessConversionResult(ConversionResult conversionResult,
                                                                            RoutingInfo routingInfo,
                                                                            List<CPIFlowComponent> children,
                                                                            IFlowComponentsCounter iflowComponentsCounter) {
        // The new process is keyed by the routing branch ID. Its name, for example
        // "Process_Local_3", takes the next local-process counter value.
        LocalProcessConversionResult localProcessConversionResult = new LocalProcessConversionResult(
                routingInfo.getRoutingBranchId(),
                String.format("Process_Local_%d", iflowComponentsCounter.incAndGetLocalIntegrationProcessCounter())
        );
        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        localProcessConversionResult.addVertex(startEvent);

        CPIFlowComponent contentModifierComponent = null;
        // The receiver header is added only when splitting the main process; local processes split
        // in the second pass of split do not get it.
        if (ConversionResult.IntegrationProcessType.MAIN.equals(conversionResult.getIntegrationProcessType())) {
            ContentModifier contentModifier = ContentModifier.builder()
                    .bodyType(ContentModifierBodyType.EXPRESSION)
                    .propertyTable("")
                    .headerTable(
                            String.format(
                                    "<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_Receiver</cell><cell id='Datatype'></cell></row>",
                                    routingInfo.getReceiver()
                            )
                    )
                    .wrapContent("")
                    .build();

            contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Add SAP_Receiver", routingInfo);
            localProcessConversionResult.addVertex(contentModifierComponent);
            localProcessConversionResult.addEdge(startEvent, contentModifierComponent, new SequenceFlowEdge());
        }

        // The node that moved branches hang from, and that predecessors outside the local process
        // are replaced by.
        CPIFlowComponent localProcessStartEventOrAddSapReceiverComponent = contentModifierComponent != null
                ? contentModifierComponent
                : startEvent;

        for (CPIFlowComponent child : children) {
            moveVertices(
                    conversionResult,
                    localProcessConversionResult,
                    localProcessStartEventOrAddSapReceiverComponent,
                    child,
                    iflowComponentsCounter
            );
            // The check skips children that were not added under their own identity, such as end
            // message events that moveVertices replaced. Those replacements are already linked
            // from the start node.
            if (localProcessConversionResult.containsVertex(child)) {
                localProcessConversionResult.addEdge(localProcessStartEventOrAddSapReceiverComponent, child, new SequenceFlowEdge());
            }
        }

        return localProcessConversionResult;
    }

    /**
     * Copies a component and everything reachable from it into the local process, depth first. The
     * same vertex objects are added to the local graph, while edges are copied. The source graph
     * is not changed here; deletion happens later in splitConversionResult.
     */
    private void moveVertices(ConversionResult conversionResult,
                              LocalProcessConversionResult localIntegrationProcessConversionResult,
                              CPIFlowComponent localProcessStartEventOrAddSapReceiverComponent,
                              CPIFlowComponent cpiFlowComponent,
                              IFlowComponentsCounter iflowComponentsCounter) {
        // The outgoing edges are snapshotted in order before recursing, so they can be reused
        // after the component is swapped for its replacement.
        Set<CPIIFlowEdge> outgoingEdges = new LinkedHashSet<>(conversionResult.outgoingEdgesOf(cpiFlowComponent));

        if (cpiFlowComponent.getCpiComponentType().equals(CPIComponentType.END_MESSAGE_EVENT)) {

            CPIFlowComponent newCpiFlowComponent = createNewComponentInsteadOfEndMessageEvent(cpiFlowComponent, outgoingEdges, iflowComponentsCounter);

            localIntegrationProcessConversionResult.addVertex(newCpiFlowComponent);
            // A predecessor already copied into the local process is linked directly. Otherwise,
            // for example when the end message event is the branch's first component, the
            // replacement hangs from the start or Add SAP_Receiver node.
            for (CPIIFlowEdge incomingEdge : conversionResult.incomingEdgesOf(cpiFlowComponent)) {

                CPIFlowComponent previousVertex = incomingEdge.getSourceVertex();

                if (localIntegrationProcessConversionResult.containsVertex(previousVertex)) {
                    SequenceFlowEdge sequenceFlowEdge = new SequenceFlowEdge(localIntegrationProcessConversionResult.defineSequenceFlowEdgeNameByCPIFlowComponent(previousVertex));
                    localIntegrationProcessConversionResult.addEdge(previousVertex, newCpiFlowComponent, sequenceFlowEdge);
                } else {

                    SequenceFlowEdge sequenceFlowEdge = new SequenceFlowEdge(localIntegrationProcessConversionResult.defineSequenceFlowEdgeNameByCPIFlowComponent(localProcessStartEventOrAddSapReceiverComponent));
                    localIntegrationProcessConversionResult.addEdge(localProcessStartEventOrAddSapReceiverComponent, newCpiFlowComponent, sequenceFlowEdge);
                }
            }

            // Reassigned so the outgoing edges below, typically to receivers, now start from the
            // replacement instead of the end message event.
            cpiFlowComponent = newCpiFlowComponent;
        } else {
            localIntegrationProcessConversionResult.addVertex(cpiFlowComponent);
        }

        for (CPIIFlowEdge outgoingEdge : outgoingEdges) {
            CPIFlowComponent nextCpiFlowComponent = conversionResult.getEdgeTarget(outgoingEdge);

            moveVertices(
                    conversionResult,
                    localIntegrationProcessConversionResult,
                    localProcessStartEventOrAddSapReceiverComponent,
                    nextCpiFlowComponent,
                    iflowComponentsCounter
            );

            // Edges into an end message event are skipped because that event never enters the
            // local process. Its replacement was already linked from its predecessors in the
            // recursive call.
            if (!CPIComponentType.END_MESSAGE_EVENT.equals(nextCpiFlowComponent.getCpiComponentType())) {
                localIntegrationProcessConversionResult.addEdge(cpiFlowComponent, nextCpiFlowComponent, outgoingEdge.copy());
            }
        }
    }

    /**
     * Three outcomes are possible. With no outgoing edges, the result is a plain end event. With a
     * SEND call type, it is a Send Step. Otherwise, it is a Request Reply flagged as created from
     * an end message event. Send Step and Request Reply share the request-reply counter, so a send
     * followed by a request reply gives "Send Step 1" and "Request Reply 2".
     */
    private CPIFlowComponent createNewComponentInsteadOfEndMessageEvent(CPIFlowComponent endMessageEvent,
                                                                        Set<CPIIFlowEdge> endMessageEventOutgoingEdges,
                                                                        IFlowComponentsCounter iflowComponentsCounter) {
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
                cpiRequestReplyComponent.setCreatedFromEndMessageEvent(true);
                newCpiFlowComponent = cpiRequestReplyComponent;
            }
        } else {

            newCpiFlowComponent = CpiEndEventComponent.createEndEventWithDefaultName(endMessageEvent.getRoutingInfo(), iflowComponentsCounter.incAndGetEndEventCounter());
        }
        return newCpiFlowComponent;
    }

    /**
     * Only the first outgoing edge is inspected, and it is cast to MessageFlowEdge, so every
     * outgoing edge of an end message event must be a message flow.
     */
    private ExternalCallType defineExternalCallType(Set<CPIIFlowEdge> outgoingEdges) {
        if (outgoingEdges.isEmpty()) {
            return ExternalCallType.REQUEST_REPLY;
        }

        MessageFlowEdge messageFlowEdge = (MessageFlowEdge) outgoingEdges.iterator().next();
        // An explicitly set call type wins over the adapter-based rules below.
        if (messageFlowEdge.getExternalCallType() != null) {
            return messageFlowEdge.getExternalCallType();
        }

        if ("FTP".equals(messageFlowEdge.getComponentType())) {
            return ExternalCallType.SEND;
        }

        // A SOAP edge counts as a send only when its MessageProtocol parameter is "Plain SOAP".
        // Any other SOAP protocol, or an unmatched adapter type, falls through to request-reply.
        if ("SOAP".equals(messageFlowEdge.getComponentType())
                && "Plain SOAP".equals(messageFlowEdge.getParameters().get("MessageProtocol"))) {
            return ExternalCallType.SEND;
        }

        return ExternalCallType.REQUEST_REPLY;
    }

    /**
     * A predicate for locating split anchors. The lists of these are evaluated in order by
     * getFirstElementOfSpecificType.
     */
    private interface FirstElementSearchFunction {

        boolean matches(CPIFlowComponent cpiFlowComponent);
    }

    /**
     * Deletes a component and everything downstream of it, depth first, with children removed
     * before their parent. The outgoing edges are snapshotted because removing descendants changes
     * this component's edge set during iteration.
     */
    private void deleteVertices(ConversionResult conversionResult, CPIFlowComponent cpiFlowComponent) {
        Set<CPIIFlowEdge> outgoingEdges = new LinkedHashSet<>(conversionResult.outgoingEdgesOf(cpiFlowComponent));
        for (CPIIFlowEdge outgoingEdge : outgoingEdges) {
            deleteVertices(conversionResult, outgoingEdge.getTargetVertex());
        }
        // Receivers are never removed, so other parts of the graph that point at them keep their
        // targets.
        if (!cpiFlowComponent.getCpiComponentType().equals(CPIComponentType.RECEIVER)) {
            conversionResult.removeVertex(cpiFlowComponent);
        }
    }
}
