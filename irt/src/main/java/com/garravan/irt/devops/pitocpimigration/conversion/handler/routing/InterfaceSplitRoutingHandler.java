/*
 * Supplies the ConditionalRoutingHandler hooks for interface splits. The condition and the
 * router's branch id both come from the branch's receiver interface rule: the id is the rule's
 * mapping name, and the split type is INTERFACE_SPLIT. A branch without an interface rule gets no
 * router.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.SplitType;

import java.util.Optional;

public class InterfaceSplitRoutingHandler extends ConditionalRoutingHandler {

    public InterfaceSplitRoutingHandler(ConditionExtractor conditionExtractor) {
        super(conditionExtractor);
    }

    @Override
    public Optional<Condition> extractConditionsFromInput(ConversionInputData inputData) {
        // Branches that were not produced with an interface rule have nothing to route on.
        if (inputData.getReceiverInterfaceRule() == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(inputData.getReceiverInterfaceRule().getCondition());
    }

    @Override
    protected Optional<String> fetchRoutingBranchId(ConversionInputData inputData) {
        // Without a rule or a mapping, the router falls back to the "Router <n>" name, and a null
        // mapping name does the same.
        if (inputData.getReceiverInterfaceRule() != null
                && inputData.getReceiverInterfaceRule().getMapping() != null) {
            return Optional.ofNullable(inputData.getReceiverInterfaceRule().getMapping().getName());
        }
        return Optional.empty();
    }

    @Override
    protected SplitType getSplitType() {
        return SplitType.INTERFACE_SPLIT;
    }

}
