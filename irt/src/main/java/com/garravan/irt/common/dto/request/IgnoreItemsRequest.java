/*
 * Holds a test run id and two lists of expression strings, and can check that the request is
 * usable. The list getters replace a null list with an empty one, so validate and callers never
 * see null.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class IgnoreItemsRequest {

    private String testRunId;
    private List<String> ignoreItemExpressions;
    private List<String> ignoreMessagePropertyExpressions;

    /**
     * Replaces the Lombok getter: a null list is swapped for a new empty list that is stored, so
     * later calls return that same instance.
     */
    public List<String> getIgnoreItemExpressions() {
        if (ignoreItemExpressions == null) {
            ignoreItemExpressions = new ArrayList<>();
        }
        return ignoreItemExpressions;
    }

    public List<String> getIgnoreMessagePropertyExpressions() {
        if (ignoreMessagePropertyExpressions == null) {
            ignoreMessagePropertyExpressions = new ArrayList<>();
        }
        return ignoreMessagePropertyExpressions;
    }

    public void validate() {
        // Fails when testRunId is blank, or when both lists are empty; one non-empty list is
        // enough. The lambda goes through the getters so that a null list counts as empty.
        Validator.requestValidator(false).requireStringIsNotBlank(
                testRunId,
                "Test run id must be not blank"
        ).requireConditionIsMet(
                () -> !getIgnoreItemExpressions().isEmpty() || !getIgnoreMessagePropertyExpressions().isEmpty(),
                "At least one ignore item expression or ignore message property expression must be defined!"
        );
    }
}
