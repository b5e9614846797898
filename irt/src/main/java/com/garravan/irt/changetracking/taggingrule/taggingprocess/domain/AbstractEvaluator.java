/*
 * Base class for payload evaluators that gives subclasses one shared debug log line reporting
 * whether an expression matched, so match logging looks the same for every evaluator type.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEvaluator {

    private static final Logger log = LoggerFactory.getLogger(AbstractEvaluator.class);

    protected void logResult(boolean matches, String expression) {
        if (matches) {
            log.debug("Match found: " + expression + " in payload.");
        } else {
            log.debug("No match for: " + expression + " in payload.");
        }
    }
}
