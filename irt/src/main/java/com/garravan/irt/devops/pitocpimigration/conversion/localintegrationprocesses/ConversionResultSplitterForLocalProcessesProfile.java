/*
 * Cuts a process graph into local integration processes, one per distinct routing info among the
 * direct successors of a cut point. The first cut is made after a parallel multicast, then one
 * level deeper inside each local process produced. Only when that yields nothing does it fall back
 * to named content modifiers or the start message event. Each branch is copied into a new local
 * process and deleted from the source graph, except for receivers. In the source graph it is
 * replaced by a process call and an end event. Every local process then gets an exception
 * subprocess.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConversionResultSplitterForLocalProcessesProfile extends AbstractConversionResultSplitter {

    private static final Logger log = LoggerFactory.getLogger(ConversionResultSplitterForLocalProcessesProfile.class);

    public ConversionResultSplitterForLocalProcessesProfile(IFlowComponentsCounter iflowComponentsCounter) {
        super(iflowComponentsCounter);
    }

    /**
     * Local processes produced by splitting each first-level local process are appended after the
     * first-level ones and are not split again themselves. Both the main result and the
     * first-level local results are changed in place.
     */
    public List<LocalProcessConversionResult> split(MainProcessConversionResult mainProcessConversionResult) {
        List<LocalProcessConversionResult> localConversionResults = createLocalProcessesAfterParallelMulticast(mainProcessConversionResult, iflowComponentsCounter);
        List<LocalProcessConversionResult> allLocalConversionResults = new ArrayList<>(localConversionResults);
        for (LocalProcessConversionResult localConversionResult : localConversionResults) {
            allLocalConversionResults.addAll(createLocalProcessesAfterParallelMulticast(localConversionResult, iflowComponentsCounter));
        }
        // The list starts with the first-level results, so it is empty only when the first
        // multicast cut produced nothing. Only then does the fallback search run on the main
        // result.
        if (allLocalConversionResults.isEmpty()) {
            allLocalConversionResults.addAll(createLocalProcessesIfParallelMulticastDoesntExist(mainProcessConversionResult, iflowComponentsCounter));
        }
        log.debug("initial graph was split to the main process and {} local processes", allLocalConversionResults.size());
        if (!allLocalConversionResults.isEmpty()) {
            ExceptionSubprocessEnricher exceptionSubprocessEnricher = new ExceptionSubprocessEnricher();
            for (LocalProcessConversionResult localProcessConversionResult : allLocalConversionResults) {
                // each local process gets its own exception subprocess
                exceptionSubprocessEnricher.addExceptionSubprocessForLocalProcessesProfile(localProcessConversionResult, iflowComponentsCounter);
            }
        }
        return allLocalConversionResults;
    }

    /**
     * Uses one matcher, so the cut point is the first PARALLEL_MULTICAST in vertexSet order. Any
     * other multicast in the same graph is left where it is.
     */
    private List<LocalProcessConversionResult> createLocalProcessesAfterParallelMulticast(
        ConversionResult conversionResult,
        IFlowComponentsCounter iflowComponentsCounter
    ) {
        return createLocalProcessesAfterFirstElementOfSpecificType(
            conversionResult,
            Collections.singletonList(cpiFlowComponent -> CPIComponentType.PARALLEL_MULTICAST.equals(cpiFlowComponent.getCpiComponentType())),
            iflowComponentsCounter
        );
    }

    private List<LocalProcessConversionResult> createLocalProcessesIfParallelMulticastDoesntExist(
        ConversionResult conversionResult,
        IFlowComponentsCounter iflowComponentsCounter
    ) {
        return createLocalProcessesAfterFirstElementOfSpecificType(
            conversionResult,
            Arrays.asList(
                // Content modifier 'Extended Receiver Determination' is the first partition point
                cpiFlowComponent -> CPIComponentType.CONTENT_MODIFIER.equals(cpiFlowComponent.getCpiComponentType())
                    && "Extended Receiver Determination".equals(cpiFlowComponent.getName()),
                // Content modifier 'Add SAP_Sender' is searched only when there is no 'Extended Receiver Determination'
                cpiFlowComponent -> CPIComponentType.CONTENT_MODIFIER.equals(cpiFlowComponent.getCpiComponentType())
                    && "Add SAP_Sender".equals(cpiFlowComponent.getName()),
                // 'Start Message Event' is the last fallback
                cpiFlowComponent -> CPIComponentType.START_MESSAGE_EVENT.equals(cpiFlowComponent.getCpiComponentType())
            ),
            iflowComponentsCounter
        );
    }

    /**
     * Returns an empty list when no vertex matches. Otherwise it groups the cut point's direct
     * successors by routing info and moves each group into a local process, editing
     * conversionResult in place.
     */
    private List<LocalProcessConversionResult> createLocalProcessesAfterFirstElementOfSpecificType(
        ConversionResult conversionResult,
        List<FirstElementSearchFunction> firstElementSearchFunctionOrderedList,
        IFlowComponentsCounter iflowComponentsCounter
    ) {
        CPIFlowComponent firstElementOfSpecificType = getFirstElementOfSpecificType(conversionResult, firstElementSearchFunctionOrderedList);
        if (firstElementOfSpecificType == null) {
            return Collections.emptyList();
        }
        Map<RoutingInfo, List<CPIFlowComponent>> routingInfoToFirstComponentInTheBranch = getRoutingBranchIdToFirstComponentInTheBranch(conversionResult, firstElementOfSpecificType);
        // we need to move those branches in separate local processes
        return splitConversionResult(conversionResult, firstElementOfSpecificType, routingInfoToFirstComponentInTheBranch, iflowComponentsCounter);
    }

    /**
     * Tries the matchers in list order, each over the whole vertex set, so a later matcher is used
     * only when no vertex satisfies any earlier one. Within one matcher, the first match in
     * vertexSet order wins. Returns null when nothing matches at all.
     */
    private CPIFlowComponent getFirstElementOfSpecificType(
        ConversionResult conversionResult,
        List<FirstElementSearchFunction> firstElementSearchFunctionOrderedList
    ) {
        for (FirstElementSearchFunction firstElementSearchFunction : firstElementSearchFunctionOrderedList) {
            for (CPIFlowComponent cpiFlowComponent : conversionResult.vertexSet()) {
                if (firstElementSearchFunction.matches(cpiFlowComponent)) {
                    return cpiFlowComponent;
                }
            }
        }
        return null;
    }

    /**
     * Keys each direct successor of the cut point by its routing info. The LinkedHashMap keeps
     * outgoing edge order, so local processes are created in that order. For example, two
     * successors with equal routing info give one key with a two-element list, and later one local
     * process with two process calls.
     */
    private Map<RoutingInfo, List<CPIFlowComponent>> getRoutingBranchIdToFirstComponentInTheBranch(
        ConversionResult conversionResult,
        CPIFlowComponent cpiFlowComponent
    ) {
        Map<RoutingInfo, List<CPIFlowComponent>> routingBranchIdToFirstComponentInTheBranch = new LinkedHashMap<>();
        for (CPIIFlowEdge outgoingEdge : conversionResult.outgoingEdgesOf(cpiFlowComponent)) {
            CPIFlowComponent targetVertex = outgoingEdge.getTargetVertex();
            RoutingInfo routingInfo = targetVertex.getRoutingInfo();
            List<CPIFlowComponent> firstComponentInTheBranchList = routingBranchIdToFirstComponentInTheBranch.computeIfAbsent(
                routingInfo, k -> new ArrayList<>()
            );
            firstComponentInTheBranchList.add(targetVertex);
        }

        return routingBranchIdToFirstComponentInTheBranch;
    }

    /**
     * For each routing group, only the first branch's content is copied into the new local
     * process. Every branch in the group, including the first, is then deleted from the source
     * graph. Each is replaced by its own process call and end event, and all of them use the same
     * local process id. The copy is made before any deletion, since deletion removes the
     * components being copied.
     */
    private List<LocalProcessConversionResult> splitConversionResult(
        ConversionResult conversionResult,
        CPIFlowComponent localSubprocessPrecedingComponent,
        Map<RoutingInfo, List<CPIFlowComponent>> routingInfoToFirstComponentInTheBranch,
        IFlowComponentsCounter iflowComponentsCounter
    ) {
        List<LocalProcessConversionResult> localProcessConversionResults = new ArrayList<>();
        for (Map.Entry<RoutingInfo, List<CPIFlowComponent>> entry : routingInfoToFirstComponentInTheBranch.entrySet()) {
            RoutingInfo routingInfo = entry.getKey();
            List<CPIFlowComponent> firstComponentInTheBranchList = entry.getValue();

            CPIFlowComponent firstComponentInTheFirstBranchWithCommonRoutingBranchId = firstComponentInTheBranchList.get(0);
            List<CPIFlowComponent> firstLevelOfComponentsWhichShouldBeMoved
                = getFirstLevelOfComponentsWhichShouldBeMoved(conversionResult, firstComponentInTheFirstBranchWithCommonRoutingBranchId);
            LocalProcessConversionResult localProcessConversionResult
                = createLocalProcessConversionResult(conversionResult, routingInfo, firstLevelOfComponentsWhichShouldBeMoved, iflowComponentsCounter);
            localProcessConversionResults.add(localProcessConversionResult);

            for (CPIFlowComponent firstComponentInTheBranch : firstComponentInTheBranchList) {
                // Copied before the deletion below, so the cut point's edge data survive for the
                // new link to the process call.
                CPIIFlowEdge copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement
                    = conversionResult.getEdge(localSubprocessPrecedingComponent, firstComponentInTheBranch).copy();

                // For a router only the router's children and their subtrees are deleted, and the
                // router stays in place. For anything else the branch's first component and
                // everything after it go.
                for (CPIFlowComponent child : getFirstLevelOfComponentsWhichShouldBeMoved(conversionResult, firstComponentInTheBranch)) {
                    deleteVertices(conversionResult, child);
                }
                CPIFlowComponent processCallElement = CPIFlowComponentUtils.createProcessCallElement(
                    localProcessConversionResult.getProcessId(),
                    routingInfo.getRoutingBranchId(),
                    iflowComponentsCounter.incAndGetProcessCallCounter()
                );
                conversionResult.addVertex(processCallElement);

                // Each process call ends in its own end event in the source graph, numbered from
                // the end event counter.
                CPIFlowComponent endEvent = CpiEndEventComponent.createEndEventWithDefaultName(routingInfo, iflowComponentsCounter.incAndGetEndEventCounter());
                conversionResult.addVertex(endEvent);
                conversionResult.addEdge(processCallElement, endEvent, new SequenceFlowEdge());

                connectProcessCallElement(conversionResult, localSubprocessPrecedingComponent, firstComponentInTheBranch, processCallElement, copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement);
            }
        }
        return localProcessConversionResults;
    }

    /**
     * A router kept at the head of the branch becomes the process call's predecessor through a new
     * plain sequence flow. Otherwise the copied edge from the cut point is reused, so its data
     * carry over to the process call.
     */
    private void connectProcessCallElement(
        ConversionResult conversionResult,
        CPIFlowComponent localSubprocessPrecedingComponent,
        CPIFlowComponent firstComponentInTheBranch,
        CPIFlowComponent processCallElement,
        CPIIFlowEdge copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement
    ) {
        if (CPIComponentType.ROUTER.equals(firstComponentInTheBranch.getCpiComponentType())) {
            conversionResult.addEdge(firstComponentInTheBranch, processCallElement, new SequenceFlowEdge());
        } else {
            conversionResult.addEdge(localSubprocessPrecedingComponent, processCallElement, copyOfEdgeBetweenLocalSubprocessPrecedingComponentAndNextElement);
        }
    }

    /**
     * Routers are looked through. Their direct children are the tops of the branch to move or
     * delete, while any other component is itself the single top. A router with no outgoing edges
     * gives an empty list.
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

    /**
     * Names the process Process_Local_n, with n taken from the local integration process counter.
     * It then copies each child's subtree so it hangs off the start event or the Add SAP_Receiver
     * modifier.
     */
    private LocalProcessConversionResult createLocalProcessConversionResult(
        ConversionResult conversionResult,
        RoutingInfo routingInfo,
        List<CPIFlowComponent> children,
        IFlowComponentsCounter iflowComponentsCounter
    ) {
        LocalProcessConversionResult localProcessConversionResult = new LocalProcessConversionResult(
            routingInfo.getRoutingBranchId(),
            String.format("Process_Local_%d", iflowComponentsCounter.incAndGetLocalIntegrationProcessCounter())
        );
        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        localProcessConversionResult.addVertex(startEvent);

        CPIFlowComponent contentModifierComponent = null;
        // Only a split of the main process adds the Add SAP_Receiver content modifier, which
        // creates header SAP_Receiver with the branch's receiver as a constant. Splits of local
        // processes link the branch straight to the start event.
        if (ConversionResult.IntegrationProcessType.MAIN.equals(conversionResult.getIntegrationProcessType())) {
            ContentModifier contentModifier = ContentModifier.builder()
                .bodyType(ContentModifierBodyType.EXPRESSION)
                .propertyTable("")
                .headerTable(
                    String.format("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>SAP_Receiver</cell><cell id='Datatype'></cell></row>", routingInfo.getReceiver())
                )
                .wrapContent("")
                .build();
            contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Add SAP_Receiver", routingInfo);
            localProcessConversionResult.addVertex(contentModifierComponent);
            localProcessConversionResult.addEdge(startEvent, contentModifierComponent, new SequenceFlowEdge());
        }

        CPIFlowComponent localProcessStartEventOrAddSapReceiverComponent = contentModifierComponent != null ? contentModifierComponent : startEvent;
        for (CPIFlowComponent child : children) {
            moveVertices(conversionResult, localProcessConversionResult, localProcessStartEventOrAddSapReceiverComponent, child);
            // An end message event child is never added itself. moveVertices adds its replacement
            // and already links it from this start element, so the check skips the edge for it.
            if (localProcessConversionResult.containsVertex(child)) {
                localProcessConversionResult.addEdge(localProcessStartEventOrAddSapReceiverComponent, child, new SequenceFlowEdge());
            }
        }
        return localProcessConversionResult;
    }

    /**
     * Recursively copies everything reachable from cpiFlowComponent into the local process, depth
     * first, together with copies of the outgoing edges. An end message event is swapped for the
     * component from createNewComponentInsteadOfEndMessageEvent. Its incoming links are rebuilt
     * from the predecessor if that predecessor is already in the local process, otherwise from the
     * start element.
     */
    private void moveVertices(
        ConversionResult conversionResult,
        LocalProcessConversionResult localIntegrationProcessConversionResult,
        CPIFlowComponent localProcessStartEventOrAddSapReceiverComponent,
        CPIFlowComponent cpiFlowComponent
    ) {
        // The snapshot decides the replacement type for an end message event and drives the
        // recursion below.
        Set<CPIIFlowEdge> outgoingEdges = new LinkedHashSet<>(conversionResult.outgoingEdgesOf(cpiFlowComponent));

        if (cpiFlowComponent.getCpiComponentType().equals(CPIComponentType.END_MESSAGE_EVENT)) {
            CPIFlowComponent newCpiFlowComponent = createNewComponentInsteadOfEndMessageEvent(cpiFlowComponent, outgoingEdges);

            localIntegrationProcessConversionResult.addVertex(newCpiFlowComponent);

            for (CPIIFlowEdge incomingEdge : conversionResult.incomingEdgesOf(cpiFlowComponent)) {
                CPIFlowComponent previousVertex = incomingEdge.getSourceVertex();
                if (localIntegrationProcessConversionResult.containsVertex(previousVertex)) {
                    SequenceFlowEdge sequenceFlowEdge = new SequenceFlowEdge(
                        localIntegrationProcessConversionResult.defineSequenceFlowEdgeNameByCPIFlowComponent(previousVertex)
                    );
                    localIntegrationProcessConversionResult.addEdge(
                        previousVertex,
                        newCpiFlowComponent,
                        sequenceFlowEdge
                    );
                } else {
                    SequenceFlowEdge sequenceFlowEdge = new SequenceFlowEdge(
                        localIntegrationProcessConversionResult.defineSequenceFlowEdgeNameByCPIFlowComponent(localProcessStartEventOrAddSapReceiverComponent)
                    );
                    localIntegrationProcessConversionResult.addEdge(
                        localProcessStartEventOrAddSapReceiverComponent,
                        newCpiFlowComponent,
                        sequenceFlowEdge
                    );
                }
            }

            // Outgoing edges of the replacement now start from the new component instead of the
            // original event.
            cpiFlowComponent = newCpiFlowComponent;
        } else {
            localIntegrationProcessConversionResult.addVertex(cpiFlowComponent);
        }

        for (CPIIFlowEdge outgoingEdge : outgoingEdges) {
            CPIFlowComponent nextCpiFlowComponent = conversionResult.getEdgeTarget(outgoingEdge);
            moveVertices(conversionResult, localIntegrationProcessConversionResult, localProcessStartEventOrAddSapReceiverComponent, nextCpiFlowComponent);
            // Edges into an end message event are skipped because its replacement was already
            // linked from its predecessor inside the recursive call. The original event never
            // enters the local process.
            if (!CPIComponentType.END_MESSAGE_EVENT.equals(nextCpiFlowComponent.getCpiComponentType())) {
                localIntegrationProcessConversionResult.addEdge(cpiFlowComponent, nextCpiFlowComponent, outgoingEdge.copy());
            }
        }
    }

    /**
     * Deletes depth first, children before parent, so each component's outgoing edges can still be
     * read before it is removed.
     */
    private void deleteVertices(ConversionResult conversionResult, CPIFlowComponent cpiFlowComponent) {
        Set<CPIIFlowEdge> outgoingEdges = new LinkedHashSet<>(conversionResult.outgoingEdgesOf(cpiFlowComponent));
        for (CPIIFlowEdge outgoingEdge : outgoingEdges) {
            deleteVertices(conversionResult, outgoingEdge.getTargetVertex());
        }
        // Receivers stay in the graph; every other component of the branch is removed
        if (!cpiFlowComponent.getCpiComponentType().equals(CPIComponentType.RECEIVER)) {
            conversionResult.removeVertex(cpiFlowComponent);
        }
    }

    /**
     * Predicate on a single component that picks the cut point. The lambdas in this class
     * implement it.
     */
    private interface FirstElementSearchFunction {
        boolean matches(CPIFlowComponent cpiFlowComponent);
    }
}
