/*
 * Builds one routing expression string from a list of condition blocks. Each block's atomic
 * conditions are rendered by the rule converter and joined with " and " in handleAndBlocks, and
 * extractCondition joins the block results with " or ". When there is more than one block, each
 * block result is wrapped in parentheses. The result is empty when the list is empty or when no
 * block contains any atomic condition.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.RoutingRuleToStringConverter;

import java.util.List;
import java.util.Optional;

public class ConditionExtractor {

    private final RoutingRuleToStringConverter ruleConverter;

    public ConditionExtractor(RoutingRuleToStringConverter ruleConverter) {
        this.ruleConverter = ruleConverter;
    }

    /**
     * Example: blocks [A, B] and [C] give "(A and B) or (C)", while a single block [A] gives "A"
     * with no parentheses; routerName and migrationLogData are only passed through to the
     * converter.
     */
    public Optional<String> extractCondition(List<AtomicConditionBlock> conditions, String routerName, MigrationLogData migrationLogData) {
        if (conditions.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder result = new StringBuilder();
        // Every block except the last is appended with a trailing " or ", and blocks with no
        // atomic conditions add nothing. This lets the last block close the expression without a
        // separator.
        for (int i = 0; i < conditions.size() - 1; i++) {
            AtomicConditionBlock currentBlock = conditions.get(i);
            handleAndBlocks(
                currentBlock.getAtomicCondition(),
                    routerName, migrationLogData
            ).ifPresent(conditionAsString -> result.append("(").append(conditionAsString).append(") or "));
        }

        AtomicConditionBlock lastBlock = conditions.get(conditions.size() - 1);
        Optional<String> lastCondition = handleAndBlocks(
            lastBlock.getAtomicCondition(),
                routerName, migrationLogData
        );
        if (lastCondition.isPresent()) {
            // Wrapping depends on the list size, not on how many blocks produced text, so blocks
            // [] and [C] give "(C)".
            if (conditions.size() > 1) {
                result.append("(");
            }
            result.append(lastCondition.get());
            if (conditions.size() > 1) {
                result.append(")");
            }
        } else if (result.length() > 0) {
            // When the last block is empty, the dangling " or " left by the previous non-empty
            // block is cut off, so "(A) or " becomes "(A)".
            result.setLength(result.length() - " or ".length());
        }

        // This is empty when no block has any atomic condition.
        if (result.length() == 0) {
            return Optional.empty();
        }
        return Optional.of(result.toString());
    }

    // joins the atomic conditions of one AtomicConditionBlock with "and", each AtomicConditionBlock represents a block inside OR condition
    private Optional<String> handleAndBlocks(List<AtomicCondition> atomicConditions, String routerName, MigrationLogData migrationLogData) {
        // An empty block yields no text, which makes the caller skip it and not emit "()".
        if (atomicConditions.isEmpty()) {
            return Optional.empty();
        }

        StringBuilder result = new StringBuilder();
        // Converts the conditions in list order and puts " and " between them, with no separator
        // after the last; for example [X, Y, Z] gives "X and Y and Z".
        for (int i = 0; i < atomicConditions.size() - 1; i++) {
            AtomicCondition c = atomicConditions.get(i);
            result.append(ruleConverter.convert(c, routerName, migrationLogData))
                .append(" and ");
        }
        AtomicCondition lastCondition = atomicConditions.get(atomicConditions.size() - 1);
        result.append(ruleConverter.convert(lastCondition, routerName, migrationLogData));
        return Optional.of(result.toString());
    }
}
