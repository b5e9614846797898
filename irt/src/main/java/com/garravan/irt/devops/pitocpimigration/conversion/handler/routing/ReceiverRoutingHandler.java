/*
 * Turns the receiver part of an integrated configuration into outgoing branches of the CPI flow
 * graph, one ConversionInputData per receiver of each receiver determination rule. Regular rules
 * are used as they are. External or dynamic receiver setups get synthetic rules, one per receiver
 * interface not already covered. When dynamic rules exist, a chain of vertices is appended first:
 * mapping parameters, the mapping programs, and a content modifier that writes the ReceiversList
 * property those synthetic rules test. More than one rule (or none) puts a parallel multicast
 * vertex between the tail and the branches, so each branch hangs off it.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.ReceiverDeterminationMapping;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.ArchiveProgramHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MappingParametersHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MessageMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.OperationMappingHandler;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler in the conversion chain that fans one input out into one branch per receiver;
 * nextHandler, when set, is kept in the inherited field.
 */
public class ReceiverRoutingHandler extends ConversionHandler {

    private static final Logger log = LoggerFactory.getLogger(ReceiverRoutingHandler.class);

    /**
     * Both helpers are built per handler instance and are only used for the dynamic receiver path,
     * to append vertices before routing.
     */
    private final MappingParametersHandler mappingParametersHandler = new MappingParametersHandler();
    /**
     * Request mapping programs are expanded through the message mapping and archive program
     * handlers given here.
     */
    private final OperationMappingHandler operationMappingHandler = new OperationMappingHandler(
        new MessageMappingHandler(),
        new ArchiveProgramHandler()
    );

    /**
     * Chained form; the handler that should process each returned branch is stored as nextHandler.
     */
    public ReceiverRoutingHandler(ConversionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    /**
     * Creates a handler without a successor.
     */
    public ReceiverRoutingHandler() {
    }

    /**
     * Returns the branches for the caller to continue from; the graph in resultFromPreviousStage
     * is extended as a side effect. With exactly one rule every branch keeps the (possibly
     * extended) tail vertex as parent and gets no flow label. Otherwise a multicast vertex is
     * added and becomes every branch's parent.
     */
    @SuppressWarnings("all")
    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData) {
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        Receivers750 receivers = integratedConfiguration.getReceivers();

        CPIFlowComponent parentVertex = conversionInputData.getParentVertex();

        // Synthetic rules are appended here before the graph is touched, so the rule count below
        // already includes them.
        List<ReceiverDeterminationRule> receiverDeterminationRules =
                getReceiverRulesAndConvertExternalOrDynamicRulesIfNecessary(integratedConfiguration, receivers);

        // Reassigned because the dynamic path appends vertices and the new tail must become the
        // parent of the branches or of the multicast.
        parentVertex = handleExtendedReceiverDetermination(resultFromPreviousStage, conversionInputData, receivers, parentVertex);

        List<ConversionInputData> outgoingBranches = new ArrayList<>();

        // A rule with several receivers still yields several branches sharing the same parent and
        // rule.
        if (receiverDeterminationRules.size() == 1) { // means that parallel multicast is not needed
            ReceiverDeterminationRule receiverRule = receiverDeterminationRules.get(0);

            // Party and component values are converted by the mapper, as in the multi-rule branch.
            for (CommunicationPartnerExtractor communicationPartnerExtractor : receiverRule.getReceiver()) {
                CommunicationComponentID receiver = IntegratedConfiguration750ToIntegratedConfigurationMapper.communicationPartnerExtractorToCommunicationComponentId(communicationPartnerExtractor);

                // Each branch is a copy of the input, so per-branch settings do not leak into the
                // shared input object.
                outgoingBranches.add(
                    new ConversionInputData(conversionInputData)
                        .withParentVertex(parentVertex)
                        .withReceiverRule(receiverRule)
                        .withReceiver(receiver)
                );
            }
        } else {
            // The name counts existing multicast vertices: with two already in the result, this
            // one is named "Parallel Multicast 3". Zero rules also end up here, adding a multicast
            // vertex but returning an empty list.
            CPIFlowComponent multicastComponent = createParallelMulticastComponent(
                resultFromPreviousStage,
                parentVertex,
                String.format(
                    "Parallel Multicast %d",
                    resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST) + 1
                ),
                conversionInputData.calculateRoutingInfo()
            );
            // The index i is the rule's position, so all receivers of one rule share the same
            // label, e.g. rule 1 gives "m1".
            for (int i = 0; i < receiverDeterminationRules.size(); i++) {
                ReceiverDeterminationRule receiverRule = receiverDeterminationRules.get(i);

                for (CommunicationPartnerExtractor communicationPartnerExtractor : receiverRule.getReceiver()) {
                    CommunicationComponentID receiver = IntegratedConfiguration750ToIntegratedConfigurationMapper.communicationPartnerExtractorToCommunicationComponentId(communicationPartnerExtractor);

                    // Branches hang off the multicast vertex rather than the earlier tail.
                    ConversionInputData branchData = new ConversionInputData(conversionInputData)
                        .withParentVertex(multicastComponent)
                        .withReceiverRule(receiverRule)
                        .withReceiver(receiver)
                        .withFlowLabel("m" + i);

                    outgoingBranches.add(branchData);
                }
            }
        }

        return outgoingBranches;
    }

    /**
     * Appends the extended receiver determination chain after parentVertex and returns the new
     * tail; without dynamic rules, or when the referenced operation mapping is not in the map,
     * parentVertex is returned unchanged and nothing is added.
     */
    private CPIFlowComponent handleExtendedReceiverDetermination(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData inputData,
        Receivers750 receivers,
        CPIFlowComponent parentVertex
    ) {
        List<ReceiverDeterminationMapping> dynamicReceiverRules = receivers.getDynamicReceiverRule();
        if (CollectionUtils.isEmpty(dynamicReceiverRules)) {
            return parentVertex;
        }

        // The configuration ID text is passed with each log message to identify the source
        // configuration.
        String icoName = inputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString();
        // Only the first dynamic rule is converted; extra rules just raise a warning.
        if (dynamicReceiverRules.size() > 1) {
            MigrationLogger.addMessage(
                inputData.getMigrationLogData(),
                MigrationLogType.WARNING,
                MigrationLogStage.RECEIVER_ROUTING_HANDLING,
                String.format("%d dynamic receiver rules are found but only one is expected", dynamicReceiverRules.size()),
                icoName
            );
        }

        ReceiverDeterminationMapping receiverDeterminationMapping = dynamicReceiverRules.get(0);
        // The mapping reference is resolved through the per-input map of operation mapping
        // entities; a miss yields null.
        OperationMappingEntity operationMappingEntity = inputData.getOperationMappingEntityMap().get(receiverDeterminationMapping.getMapping());

        if (operationMappingEntity == null) {
            MigrationLogger.addMessage(
                inputData.getMigrationLogData(),
                MigrationLogType.WARNING,
                MigrationLogStage.RECEIVER_ROUTING_HANDLING,
                String.format(
                    "Operation mapping '%s' used for extended receiver determination is not found. Try forcible synchronization to restore linking.",
                    receiverDeterminationMapping.getMapping()
                ),
                icoName
            );
            return parentVertex;
        }

        // May insert a content modifier for the mapping parameters; the returned vertex is the
        // tail either way.
        parentVertex = mappingParametersHandler.addContentModifierWithParametersIfNecessary(
            resultFromPreviousStage,
            receiverDeterminationMapping.getMappingParamters(),
            parentVertex,
            null
        );

        // Appends the request mapping programs of the resolved operation mapping and returns the
        // last one as tail.
        parentVertex = operationMappingHandler.handleMappingPrograms(
            resultFromPreviousStage,
            inputData,
            parentVertex,
            operationMappingEntity,
            null,
            MappingProgram.Type.REQUEST
        );

        // Creates the ReceiversList property with an XPath that joins, for every Receiver element,
        // "Party=<Party>,Service=<Service>" using "; " as separator, e.g. "Party=P1,Service=S1;
        // Party=,Service=S2". The body expression refers to the originalPayload property.
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>xpath</cell><cell id='Value'>string-join(//Receiver/concat(&quot;Party=&quot;, Party, &quot;,Service=&quot;,Service), &quot;; &quot;)</cell><cell id='Default'></cell><cell id='Name'>ReceiversList</cell><cell id='Datatype'>java.lang.String</cell></row>")
            .headerTable("")
            .wrapContent("${property.originalPayload}")
            .build();
        CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Extended Receiver Determination");
        resultFromPreviousStage.addVertex(contentModifierComponent);
        // The content modifier is linked after the mapping chain with an unnamed sequence flow
        // edge, and it becomes the tail the branches or multicast attach to.
        resultFromPreviousStage.addEdge(parentVertex, contentModifierComponent, new SequenceFlowEdge());
        parentVertex = contentModifierComponent;
        return parentVertex;
    }

    /**
     * Returns a new list: the configuration's regular rules plus one synthetic rule per receiver
     * interface whose receiver is not named by a regular rule. Synthetic rules are added only when
     * external or dynamic rules exist.
     */
    private List<ReceiverDeterminationRule> getReceiverRulesAndConvertExternalOrDynamicRulesIfNecessary(
            IntegratedConfiguration750 integratedConfiguration,
            Receivers750 receivers) {
        // Copied so adding synthetic rules never changes the list held by receivers.
        List<ReceiverDeterminationRule> receiverRules = new ArrayList<>(receivers.getReceiverRule());

        if (CollectionUtils.isEmpty(receivers.getExternalReceiverRule()) && CollectionUtils.isEmpty(receivers.getDynamicReceiverRule())) {
            return receiverRules;
        }

        // Lookups below rely on CommunicationComponentID equality, so IDs are rebuilt with just
        // party and component values.
        List<CommunicationComponentID> existentRegularReceiverRuleIds = collectExistentRegularReceiverRuleIds(receiverRules);

        for (ReceiverInterfaces receiverInterface : integratedConfiguration.getReceiverInterfaces()) {
            CommunicationComponentID receiverId = receiverInterface.getReceiver();

            // Receivers already reached by a regular rule get no synthetic rule, avoiding a second
            // branch for the same receiver.
            if (existentRegularReceiverRuleIds.contains(receiverId)) {
                continue;
            }

            ReceiverDeterminationRule receiverDeterminationRule;
            // External rules take precedence: if both kinds exist, the placeholder rule is built
            // rather than the dynamic one.
            if (CollectionUtils.isNotEmpty(receivers.getExternalReceiverRule())) {
                receiverDeterminationRule = buildReceiverDeterminationRuleWhichIsExpectedToBeChangedManually();
            } else {
                // The rule's condition embeds receiverId, so the rule matches only this receiver.
                receiverDeterminationRule = buildReceiverDeterminationRuleForDynamicReceiverRule(receiverId);
            }
            // The receiver itself is added to the rule so handle later creates a branch for it.
            CommunicationPartnerExtractor communicationPartnerExtractor =
                    IntegratedConfiguration750ToIntegratedConfigurationMapper.communicationComponentIdToCommunicationPartnerExtractor(receiverId);
            receiverDeterminationRule.getReceiver().add(communicationPartnerExtractor);

            receiverRules.add(receiverDeterminationRule);
        }
        return receiverRules;
    }

    /**
     * Flattens the receivers of all given rules into party/component IDs, one per receiver
     * extractor, duplicates kept.
     */
    private List<CommunicationComponentID> collectExistentRegularReceiverRuleIds(List<ReceiverDeterminationRule> receiverRules) {
        return receiverRules.stream()
                .flatMap(receiverDeterminationRule -> receiverDeterminationRule.getReceiver().stream())
                .map(communicationPartnerExtractor ->
                        CommunicationComponentID.builder()
                                .partyID(communicationPartnerExtractor.getCommunicationParty().getValue())
                                .componentID(communicationPartnerExtractor.getCommunicationComponent().getValue())
                                .build())
                .collect(Collectors.toList());
    }

    /**
     * Builds a rule whose single condition compares the XPath value "changeit" with the constant
     * "manually" using EQ; no receiver is set here, the caller adds it.
     */
    private ReceiverDeterminationRule buildReceiverDeterminationRuleWhichIsExpectedToBeChangedManually() {
        Extractor leftExtractor = new Extractor();
        leftExtractor.setTypeID(ExtractorTypeCode.X_PATH);
        leftExtractor.setValue("changeit");
        leftExtractor.setDatatype("xsd:string");
        leftExtractor.setContextObjectName("");
        leftExtractor.setContextObjectNamespace("");

        Extractor rightExtractor = new Extractor();
        rightExtractor.setTypeID(ExtractorTypeCode.CONSTANT);
        rightExtractor.setValue("manually");
        rightExtractor.setDatatype("xsd:string");
        rightExtractor.setContextObjectName("");
        rightExtractor.setContextObjectNamespace("");

        AtomicCondition atomicCondition = new AtomicCondition();
        atomicCondition.setOperator("EQ");
        atomicCondition.setLeftExtractor(leftExtractor);
        atomicCondition.setRightExtractor(rightExtractor);

        AtomicConditionBlock atomicConditionBlock = new AtomicConditionBlock();
        atomicConditionBlock.getAtomicCondition().add(atomicCondition);

        Condition condition = new Condition();
        condition.getAtomicConditionBlock().add(atomicConditionBlock);

        ReceiverDeterminationRule receiverDeterminationRule = new ReceiverDeterminationRule();
        receiverDeterminationRule.setCondition(condition);

        return receiverDeterminationRule;
    }

    /**
     * Builds a rule whose single condition checks that the ReceiversList property contains this
     * receiver's "Party=...,Service=..." text, the same format the content modifier XPath
     * produces.
     */
    private ReceiverDeterminationRule buildReceiverDeterminationRuleForDynamicReceiverRule(CommunicationComponentID receiverId) {
        Extractor leftExtractor = new Extractor();
        leftExtractor.setTypeID(ExtractorTypeCode.CONSTANT);
        // Read from the exchange property written by the extended receiver determination content
        // modifier.
        leftExtractor.setValue("${property.ReceiversList}");
        leftExtractor.setDatatype("xsd:string");
        leftExtractor.setContextObjectName("");
        leftExtractor.setContextObjectNamespace("");

        Extractor rightExtractor = new Extractor();
        rightExtractor.setTypeID(ExtractorTypeCode.CONSTANT);
        // Blank party or component becomes empty text, e.g. party blank and component "S2" gives
        // "Party=,Service=S2", matching what concat yields for an empty Party element.
        rightExtractor.setValue(
            String.format(
                "Party=%s,Service=%s",
                StringUtils.defaultIfBlank(receiverId.getPartyID(), ""),
                StringUtils.defaultIfBlank(receiverId.getComponentID(), "")
            )
        );
        rightExtractor.setDatatype("xsd:string");
        rightExtractor.setContextObjectName("");
        rightExtractor.setContextObjectNamespace("");

        AtomicCondition atomicCondition = new AtomicCondition();
        // A substring test against the joined list, so one property can select several receivers
        // at once.
        atomicCondition.setOperator("contains");
        atomicCondition.setLeftExtractor(leftExtractor);
        atomicCondition.setRightExtractor(rightExtractor);

        AtomicConditionBlock atomicConditionBlock = new AtomicConditionBlock();
        atomicConditionBlock.getAtomicCondition().add(atomicCondition);

        Condition condition = new Condition();
        condition.getAtomicConditionBlock().add(atomicConditionBlock);

        ReceiverDeterminationRule receiverDeterminationRule = new ReceiverDeterminationRule();
        receiverDeterminationRule.setCondition(condition);

        return receiverDeterminationRule;
    }

    /**
     * Adds a multicast vertex with the caller's name and routing info and links it from
     * parentVertex; returns the new vertex for branches to attach to.
     */
    private CPIFlowComponent createParallelMulticastComponent(
            MainProcessConversionResult resultFromPreviousStage,
            CPIFlowComponent parentVertex,
            String componentName,
            RoutingInfo routingInfo
    ) {
        CPIFlowComponent newVertex = new CPIFlowComponent(
            CPIComponentType.PARALLEL_MULTICAST,
            componentName,
            routingInfo
        );
        resultFromPreviousStage.addVertex(newVertex);

        // Unlike the content modifier edge, this edge gets a name derived from the parent vertex
        // by the result object.
        CPIIFlowEdge connection = new SequenceFlowEdge(resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex));
        resultFromPreviousStage.addEdge(parentVertex, newVertex, connection);

        return newVertex;
    }
}
