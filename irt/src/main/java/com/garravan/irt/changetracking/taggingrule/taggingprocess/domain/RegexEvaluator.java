/*
 * Evaluates a regular expression against the payload decoded as UTF-8, trimming both first.
 * Matching uses find, so the pattern may match anywhere in the text rather than the whole payload,
 * and the pattern is recompiled on every call.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexEvaluator extends AbstractEvaluator implements Evaluator {

    @Override
    public boolean eval(String expression, byte[] rawPayload) {
        Pattern pattern = Pattern.compile(expression.trim());
        Matcher matcher = pattern.matcher(new String(rawPayload, StandardCharsets.UTF_8).trim());
        boolean matches = matcher.find();
        logResult(matches, expression);
        return matches;
    }

}
