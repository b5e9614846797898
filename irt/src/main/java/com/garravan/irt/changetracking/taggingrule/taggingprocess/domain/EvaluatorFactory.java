/*
 * Chooses a payload evaluator from a rule's condition type. XPATH yields an XPath evaluator built
 * on a fresh Saxon Processor, REGEX yields a regex evaluator, and any other type is logged and
 * rejected with an ApplicationException.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;

import net.sf.saxon.s9api.Processor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluatorFactory {

    private static final Logger log = LoggerFactory.getLogger(EvaluatorFactory.class);

    public static Evaluator createEvaluatorFactoryAccordingToConditionType(
        ConditionType conditionType
    ) {
        log.debug("#initEvaluatorFactoryAccordingToConditionType: conditionType={}", conditionType);

        // A null conditionType throws NullPointerException at this switch, after the debug log
        // line. Each call creates a new evaluator instance.
        switch (conditionType) {
            case XPATH:
                return new XpathEvaluator(new Processor());
            case REGEX:
                return new RegexEvaluator();
            default:
                String errorMsg = String.format("conditionType not evaluated: %s", conditionType);
                log.error("conditionType is not supported: " + conditionType);
                throw new ApplicationException(errorMsg);
        }
    }
}
