/*
 * Collects the outcome of running testing templates. It holds lists of ids, a map from template id
 * to test case ids that were not prepared, error and warning messages, and a fatal-error flag.
 * Fields start null. Each collection getter creates its collection on first access, so callers can
 * add to the result directly.
 */
package com.garravan.irt.common.facade.dto;

import lombok.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Setter
public class TemplateRunningResult {
    private List<String> successfullyRunningTemplateIds;
    private List<String> createdTestingTemplateRunIds;
    private List<String> notRunningTemplateIds;
    private Map<String, List<String>> testingTemplateIdToNotPreparedTestCaseIdsMap;
    private boolean fatalErrorExists;
    private List<String> errorMessages;
    private List<String> testCasePreparationWarnings;

    /**
     * The new empty list is stored in the field before it is returned, so items added through the
     * returned list stay in the result. Each collection getter below follows the same pattern.
     */
    public List<String> getSuccessfullyRunningTemplateIds() {
        if (successfullyRunningTemplateIds == null) {
            successfullyRunningTemplateIds = new ArrayList<>();
        }
        return successfullyRunningTemplateIds;
    }

    public List<String> getCreatedTestingTemplateRunIds() {
        if (createdTestingTemplateRunIds == null) {
            createdTestingTemplateRunIds = new ArrayList<>();
        }
        return createdTestingTemplateRunIds;
    }

    public List<String> getNotRunningTemplateIds() {
        if (notRunningTemplateIds == null) {
            notRunningTemplateIds = new ArrayList<>();
        }
        return notRunningTemplateIds;
    }

    /**
     * Only the map itself is created here. The list for each template id is not, so callers must
     * put a list before appending to it.
     */
    public Map<String, List<String>> getTestingTemplateIdToNotPreparedTestCaseIdsMap() {
        if (testingTemplateIdToNotPreparedTestCaseIdsMap == null) {
            testingTemplateIdToNotPreparedTestCaseIdsMap = new HashMap<>();
        }
        return testingTemplateIdToNotPreparedTestCaseIdsMap;
    }

    /**
     * Only the setter writes this field, so it is false unless set.
     */
    public boolean isFatalErrorExists() {
        return fatalErrorExists;
    }

    public List<String> getErrorMessages() {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        return errorMessages;
    }

    public List<String> getTestCasePreparationWarnings() {
        if (testCasePreparationWarnings == null) {
            testCasePreparationWarnings = new ArrayList<>();
        }
        return testCasePreparationWarnings;
    }
}
