/*
 * Splits an outbound pipeline profile's main process graph into up to three local integration
 * processes. Each replaces part of the main flow with a process call element. Flagged mapping
 * components are moved out first, then flagged outbound conversion components. Last, the end
 * message event's send is moved into an idempotent call. Each step rewires the graph the previous
 * one left, so the end event's predecessor is found in the already rewired main flow. After
 * splitting, an exception subprocess is added to the main process and to every local process
 * created. The shared iflowComponentsCounter numbers the local processes and process calls in
 * creation order.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

class ConversionResultSplitterForPipelineOutboundProfile extends AbstractConversionResultSplitterForPipelineProfile {

    private static final Logger log = LoggerFactory.getLogger(ConversionResultSplitterForPipelineOutboundProfile.class);

    public ConversionResultSplitterForPipelineOutboundProfile(IFlowComponentsCounter iflowComponentsCounter) {
        super(iflowComponentsCounter);
    }

    @Override
    public List<LocalProcessConversionResult> split(MainProcessConversionResult mainProcessConversionResult) {
        List<LocalProcessConversionResult> localProcessConversionResults = new ArrayList<>();

        // The call order fixes the local process numbering, for example Process_Local_1 for
        // mappings and Process_Local_2 for outbound conversion, and each step depends on the graph
        // changes made before it.
        createLocalProcessForMappings(localProcessConversionResults, mainProcessConversionResult);
        createLocalProcessForOutboundConversion(localProcessConversionResults, mainProcessConversionResult);
        createLocalProcessForIdempotentProcessCall(localProcessConversionResults, mainProcessConversionResult);
        log.debug("initial graph was split to the main process and {} local processes", localProcessConversionResults.size());

        // Enrichment runs after all splitting, so each new local process, and the main process
        // with its inserted call elements, gets its own exception subprocess.
        ExceptionSubprocessEnricher exceptionSubprocessEnricher = new ExceptionSubprocessEnricher();
        exceptionSubprocessEnricher.addExceptionSubprocessForPipelineProfile(mainProcessConversionResult, iflowComponentsCounter);
        for (LocalProcessConversionResult localProcessConversionResult : localProcessConversionResults) {
            exceptionSubprocessEnricher.addExceptionSubprocessForPipelineProfile(localProcessConversionResult, iflowComponentsCounter);
        }

        return localProcessConversionResults;
    }

    private void createLocalProcessForMappings(
            List<LocalProcessConversionResult> localProcessConversionResults,
            ConversionResult conversionResult
    ) {
        // The list keeps the vertex set's iteration order, and that order becomes the sequence
        // order of the components inside the local process.
        List<CPIFlowComponent> cpiFlowComponentsRelatedToOperationMapping = conversionResult.vertexSet()
                .stream()
                .filter(CPIFlowComponent::isPutInMappingsLocalProcess)
                .collect(Collectors.toList());

        if (cpiFlowComponentsRelatedToOperationMapping.isEmpty()) {
            return;
        }

        // Only the first component's routing info is used, and only for naming: a branch id "B1"
        // gives "Call Mappings for B1" and "B1 - Sequence of Mappings", while a null or empty id
        // gives the plain names.
        RoutingInfo routingInfo = cpiFlowComponentsRelatedToOperationMapping.get(0).getRoutingInfo();

        String processCallElementName = StringUtils.isNotEmpty(routingInfo.getRoutingBranchId())
                ? format("Call Mappings for %s", routingInfo.getRoutingBranchId())
                : "Call Mappings";
        String localProcessName = StringUtils.isNotEmpty(routingInfo.getRoutingBranchId())
                ? format("%s - Sequence of Mappings", routingInfo.getRoutingBranchId())
                : "Sequence of Mappings";
        createLocalProcessForGroupOfComponents(
                localProcessConversionResults,
                conversionResult,
                cpiFlowComponentsRelatedToOperationMapping,
                localProcessName,
                processCallElementName
        );
    }

    private void createLocalProcessForOutboundConversion(
            List<LocalProcessConversionResult> localProcessConversionResults,
            ConversionResult conversionResult
    ) {
        List<CPIFlowComponent> cpiFlowComponentsRelatedToOutboundConversion = conversionResult.vertexSet()
                .stream()
                .filter(CPIFlowComponent::isPutInOutboundConversionLocalProcess)
                .collect(Collectors.toList());

        if (cpiFlowComponentsRelatedToOutboundConversion.isEmpty()) {
            return;
        }

        // Naming works as for mappings, so branch "B1" yields "Call Outbound Conversion for B1"
        // and "B1 - Outbound Conversion".
        RoutingInfo routingInfo = cpiFlowComponentsRelatedToOutboundConversion.get(0).getRoutingInfo();

        String processCallElementName = StringUtils.isNotEmpty(routingInfo.getRoutingBranchId())
                ? format("Call Outbound Conversion for %s", routingInfo.getRoutingBranchId())
                : "Call Outbound Conversion";
        String localProcessName = StringUtils.isNotEmpty(routingInfo.getRoutingBranchId())
                ? format("%s - Outbound Conversion", routingInfo.getRoutingBranchId())
                : "Outbound Conversion";
        createLocalProcessForGroupOfComponents(
                localProcessConversionResults,
                conversionResult,
                cpiFlowComponentsRelatedToOutboundConversion,
                localProcessName,
                processCallElementName
        );
    }

    /**
     * Moves the given components, in list order, into a new local process framed by start and end
     * events, and puts one process call in their place in the main graph. Its caller ensures the
     * list is not empty.
     */
    private void createLocalProcessForGroupOfComponents(
            List<LocalProcessConversionResult> localProcessConversionResults,
            ConversionResult conversionResult,
            List<CPIFlowComponent> filteredCpiFlowComponents,
            String localProcessName,
            String processCallElementName
    ) {
        CPIFlowComponent firstCpiFlowComponent = filteredCpiFlowComponents.get(0);
        CPIFlowComponent lastCpiFlowComponent = filteredCpiFlowComponents.get(filteredCpiFlowComponents.size() - 1);
        // Both neighbours are resolved before any component is removed, since the removal loop
        // below detaches the first and last components from the main graph.
        CPIFlowComponent componentBeforeProcessCall = getComponentBeforeProcessCall(
                conversionResult,
                firstCpiFlowComponent
        );
        CPIFlowComponent componentAfterProcessCall = getComponentAfterProcessCall(
                conversionResult,
                lastCpiFlowComponent
        );

        LocalProcessConversionResult localProcessConversionResult = new LocalProcessConversionResult(
                localProcessName,
                format("Process_Local_%d", iflowComponentsCounter.incAndGetLocalIntegrationProcessCounter())
        );

        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        localProcessConversionResult.addVertex(startEvent);

        CPIFlowComponent nextComponent = startEvent;
        // Each component is chained after the previous one (starting at the start event) and then
        // removed from the main graph, so every component ends up only in the local process.
        for (CPIFlowComponent cpiFlowComponent : filteredCpiFlowComponents) {
            localProcessConversionResult.addVertex(cpiFlowComponent);
            localProcessConversionResult.addEdge(nextComponent, cpiFlowComponent, new SequenceFlowEdge());
            conversionResult.removeVertex(cpiFlowComponent);
            nextComponent = cpiFlowComponent;
        }

        CPIFlowComponent endEvent = new CPIFlowComponent(CPIComponentType.END_EVENT, "End Event");
        localProcessConversionResult.addVertex(endEvent);
        localProcessConversionResult.addEdge(nextComponent, endEvent, new SequenceFlowEdge());

        localProcessConversionResults.add(localProcessConversionResult);
        CPIFlowComponent processCallElement = CPIFlowComponentUtils.createProcessCallElement(
                localProcessConversionResult.getProcessId(),
                processCallElementName,
                iflowComponentsCounter.incAndGetProcessCallCounter()
        );
        conversionResult.addVertex(processCallElement);

        // The call element is connected to the neighbours found earlier, bridging the gap left by
        // the removed components.
        conversionResult.addEdge(componentBeforeProcessCall, processCallElement, new SequenceFlowEdge());
        conversionResult.addEdge(processCallElement, componentAfterProcessCall, new SequenceFlowEdge());
    }

    /**
     * Moves the message send at the end message event into an idempotent local process, while the
     * end event itself stays in the main graph after the new call.
     */
    private void createLocalProcessForIdempotentProcessCall(
            List<LocalProcessConversionResult> localProcessConversionResults,
            ConversionResult conversionResult
    ) {
        Optional<CPIFlowComponent> endMessageEventOptional = conversionResult.vertexSet()
                .stream()
                .filter(cpiFlowComponent -> CPIComponentType.END_MESSAGE_EVENT.equals(cpiFlowComponent.getCpiComponentType()))
                .findFirst();
        if (!endMessageEventOptional.isPresent()) {
            return;
        }
        CPIFlowComponent endMessageEvent = endMessageEventOptional.get();
        CPIFlowComponent componentBeforeProcessCall = getComponentBeforeProcessCall(conversionResult, endMessageEvent);
        // The predecessor edge is cut so the process call can be inserted between the predecessor
        // and the end event.
        conversionResult.removeEdge(componentBeforeProcessCall, endMessageEvent);

        // The branch id only decides which naming form is used; the text itself uses the receiver,
        // so branch "B1" with receiver "R" gives "Idempotent Process Call to R" and "Send Message
        // to R".
        RoutingInfo routingInfo = endMessageEvent.getRoutingInfo();

        String processCallElementName = StringUtils.isNotEmpty(routingInfo.getRoutingBranchId())
                ? format("Idempotent Process Call to %s", routingInfo.getReceiver())
                : "Idempotent Process Call";
        String localProcessName = StringUtils.isNotEmpty(routingInfo.getRoutingBranchId())
                ? format("Send Message to %s", routingInfo.getReceiver())
                : "Send Message to Receiver";

        LocalProcessConversionResult localProcessConversionResult = new LocalProcessConversionResult(
                localProcessName,
                format("Process_Local_%d", iflowComponentsCounter.incAndGetLocalIntegrationProcessCounter())
        );

        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        localProcessConversionResult.addVertex(startEvent);

        // The outgoing edges are copied into a LinkedHashSet, which keeps their order, so the set
        // stays usable after the target vertex is removed from the main graph below.
        Set<CPIIFlowEdge> outgoingEdges = new LinkedHashSet<>(conversionResult.outgoingEdgesOf(endMessageEvent));
        // The replacement step is built from the end event and its outgoing edges, and it becomes
        // the only step after the start event.
        CPIFlowComponent requestReplyOrSendStep = createNewComponentInsteadOfEndMessageEvent(endMessageEvent, outgoingEdges);
        localProcessConversionResult.addVertex(requestReplyOrSendStep);
        localProcessConversionResult.addEdge(startEvent, requestReplyOrSendStep, new SequenceFlowEdge());

        // Only the first outgoing edge's target is moved; the edge is copied because the original
        // belongs to the main graph, and the target is then removed there.
        if (!outgoingEdges.isEmpty()) {
            CPIIFlowEdge cpiiFlowEdge = outgoingEdges.iterator().next();
            CPIFlowComponent targetVertex = cpiiFlowEdge.getTargetVertex();
            localProcessConversionResult.addVertex(targetVertex);
            localProcessConversionResult.addEdge(requestReplyOrSendStep, targetVertex, cpiiFlowEdge.copy());
            conversionResult.removeVertex(targetVertex);
        }

        localProcessConversionResults.add(localProcessConversionResult);
        CPIFlowComponent processCallElement = CPIFlowComponentUtils.createIdempotentProcessCallElement(
                localProcessConversionResult.getProcessId(),
                processCallElementName,
                iflowComponentsCounter.incAndGetProcessCallCounter(),
                "${property.SplitMessageID}"
        );
        conversionResult.addVertex(processCallElement);

        // These two edges restore the chain broken above, so the main flow now runs predecessor,
        // idempotent process call, end message event.
        conversionResult.addEdge(componentBeforeProcessCall, processCallElement, new SequenceFlowEdge());
        conversionResult.addEdge(processCallElement, endMessageEvent, new SequenceFlowEdge());
    }
}
