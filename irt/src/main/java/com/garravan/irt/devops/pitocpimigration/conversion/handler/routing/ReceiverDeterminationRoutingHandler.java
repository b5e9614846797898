/*
 * Supplies the ConditionalRoutingHandler hooks from the branch's receiver determination rule. The
 * condition is the rule's condition, and the router name uses the receiver id. Before the
 * condition is returned, an operation-specific rule whose condition has no blocks gets one block
 * appended in place. That block pairs an XPath on the request message root with an empty constant,
 * built from the operation entity looked up for the rule's operation. Because the rule object
 * itself is changed, the returned condition and any later reader of the rule see the added block.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.SplitType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Creates a router from the condition of the Receiver Determination rule
 */
public class ReceiverDeterminationRoutingHandler extends ConditionalRoutingHandler {

    public ReceiverDeterminationRoutingHandler(ConditionExtractor conditionExtractor) {
        super(conditionExtractor);
    }

    @Override
    public Optional<Condition> extractConditionsFromInput(ConversionInputData inputData) {
        ReceiverDeterminationRule receiverDeterminationRule = inputData.getReceiverDeterminationRule();
        if (receiverDeterminationRule == null) {
            return Optional.empty();
        }
        // This must run before the condition is read, so that the block it may add is part of what
        // gets rendered.
        addConditionForOperationSpecificReceiverIfNecessary(inputData);

        // A null condition means no router; a condition that is still blockless renders to no
        // text, so the input also passes through unchanged.
        return Optional.ofNullable(receiverDeterminationRule.getCondition());
    }

    @Override
    protected Optional<String> fetchRoutingBranchId(ConversionInputData inputData) {
        if (inputData.getReceiver() == null) {
            return Optional.empty();
        }
        CommunicationComponentID receiverID = inputData.getReceiver();
        // With a party set, the whole id's string form names the router; otherwise only the
        // component id is used.
        if (StringUtils.isNotEmpty(receiverID.getPartyID())) {
            return Optional.ofNullable(receiverID.toString());
        }
        return Optional.ofNullable(
            receiverID.getComponentID()
        );
    }

    @Override
    protected SplitType getSplitType() {
        return SplitType.RECEIVER_SPLIT;
    }

    private void addConditionForOperationSpecificReceiverIfNecessary(ConversionInputData inputData) {
        // Only rules with an operation, a non-null but blockless condition and a sender software
        // component version qualify.
        if (!isOperationSpecific(inputData)) {
            return;
        }
        ReceiverDeterminationRule receiverDeterminationRule = inputData.getReceiverDeterminationRule();
        IntegratedConfiguration750 integratedConfiguration = inputData.getIntegratedConfiguration();
        // The lookup first uses the id built with the specific operation name and falls back below
        // to the id built without it.
        DesignObjectID operationIdWithSpecificOperationName = MigrationUtils.buildOperationIdWithSpecificOperationName(
            integratedConfiguration, receiverDeterminationRule.getOperation()
        );

        OperationEntity operationEntity = inputData
                .getOperationEntityMap().get(operationIdWithSpecificOperationName);

        if (operationEntity == null) {
            DesignObjectID operationIdWithoutSpecificOperationName = MigrationUtils.buildOperationIdWithoutSpecificOperationName(
                integratedConfiguration,
                receiverDeterminationRule.getOperation()
            );
            operationEntity = inputData
                    .getOperationEntityMap().get(operationIdWithoutSpecificOperationName);

            if (operationEntity == null) {
                // Only the first receiver of the rule labels the warning.
                CommunicationComponentID receiverID = IntegratedConfiguration750ToIntegratedConfigurationMapper
                    .communicationPartnerExtractorToCommunicationComponentId(
                        receiverDeterminationRule.getReceiver().get(0)
                    );
                MigrationLogger.addMessage(
                    inputData.getMigrationLogData(),
                    MigrationLogType.WARNING,
                    MigrationLogStage.CONDITIONAL_ROUTING_HANDLING,
                    String.format(
                        "Can't find operationEntity by %s, %s",
                        operationIdWithSpecificOperationName, operationIdWithoutSpecificOperationName
                    ),
                    receiverID.toString()
                );
                // Leaving without adding a block keeps the condition blockless, so handle adds no
                // router for this branch.
                return;
            }
        }

        Extractor leftExtractor = new Extractor();
        leftExtractor.setTypeID(ExtractorTypeCode.X_PATH);
        leftExtractor.setValue(String.format("/*[local-name()='%s']", operationEntity.getRequestMessageTypeName()));
        leftExtractor.setDatatype("xsd:string");
        leftExtractor.setContextObjectName("");
        leftExtractor.setContextObjectNamespace("");
        Extractor rightExtractor = new Extractor();
        rightExtractor.setTypeID(ExtractorTypeCode.CONSTANT);
        rightExtractor.setValue("");
        rightExtractor.setDatatype("xsd:string");
        rightExtractor.setContextObjectName("");
        rightExtractor.setContextObjectNamespace("");
        AtomicCondition atomicCondition = new AtomicCondition();
        atomicCondition.setOperator("EX");
        atomicCondition.setLeftExtractor(leftExtractor);
        atomicCondition.setRightExtractor(rightExtractor);
        AtomicConditionBlock atomicConditionBlock = new AtomicConditionBlock();
        atomicConditionBlock.getAtomicCondition().add(atomicCondition);
        // The new block is appended to the condition's block list, which isOperationSpecific
        // required to be empty, so it ends up as the rule's only block.
        receiverDeterminationRule.getCondition().getAtomicConditionBlock().add(atomicConditionBlock);
    }

    private boolean isOperationSpecific(ConversionInputData inputData) {
        ReceiverDeterminationRule receiverDeterminationRule = inputData.getReceiverDeterminationRule();

        // The checks short-circuit in order, so the rule and its condition are known to be
        // non-null before their members are read.
        return receiverDeterminationRule != null
                && receiverDeterminationRule.getCondition() != null
                && CollectionUtils.isEmpty(receiverDeterminationRule.getCondition().getAtomicConditionBlock())
                && StringUtils.isNotEmpty(receiverDeterminationRule.getOperation())
            && StringUtils.isNotEmpty(
                    inputData.getIntegratedConfiguration().getInboundProcessing().getSenderInterfaceSoftwareComponentVersion()
            );
    }
}
