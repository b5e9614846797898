/*
 * Orders encoding determination rules by which criteria they set, not by the values those criteria
 * hold. Partners are checked first, then messages, then file type, then the payload matching
 * expression. At the first criterion that only one of the two rules sets, the rule that sets it
 * sorts after the other. If both or neither set every criterion, the rules compare as equal. So an
 * ascending sort puts rules with fewer criteria before more specific ones, as ranked by this
 * order.
 */
package com.garravan.commons.encoding;

import java.util.Comparator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EncodingDeterminationRulesComparator implements Comparator<EncodingDeterminationRule> {

    public static EncodingDeterminationRulesComparator getEncodingDeterminationRulesComparator() {
        return new EncodingDeterminationRulesComparator();
    }

    /**
     * Example: left has partners and messages, right has partners only; partners tie, left has
     * messages, so the result is 1 and left sorts after right.
     */
    @Override
    public int compare(EncodingDeterminationRule leftRule, EncodingDeterminationRule rightRule) {

        if (CollectionUtils.isNotEmpty(leftRule.getPartners()) && CollectionUtils.isEmpty(rightRule.getPartners())) {
            return 1;
        }
        if (CollectionUtils.isEmpty(leftRule.getPartners()) && CollectionUtils.isNotEmpty(rightRule.getPartners())) {
            return -1;
        }


        if (CollectionUtils.isNotEmpty(leftRule.getMessages()) && CollectionUtils.isEmpty(rightRule.getMessages())) {
            return 1;
        }
        if (CollectionUtils.isEmpty(leftRule.getMessages()) && CollectionUtils.isNotEmpty(rightRule.getMessages())) {
            return -1;
        }

        if (leftRule.getFileType() != null && rightRule.getFileType() == null) {
            return 1;
        }
        if (leftRule.getFileType() == null && rightRule.getFileType() != null) {
            return -1;
        }

        // Blank is checked here, so an expression of only whitespace counts as absent for
        // ordering.
        if (StringUtils.isNotBlank(leftRule.getPayloadMatchingExpression()) && StringUtils.isBlank(rightRule.getPayloadMatchingExpression())) {
            return 1;
        }
        if (StringUtils.isBlank(leftRule.getPayloadMatchingExpression()) && StringUtils.isNotBlank(rightRule.getPayloadMatchingExpression())) {
            return -1;
        }

        return 0;
    }
}
