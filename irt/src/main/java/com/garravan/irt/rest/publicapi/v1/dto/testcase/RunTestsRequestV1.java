/*
 * Holds the request body for running test cases, with a step that turns the flat testSystemIds
 * list into run-on criteria. convertTestSystemIdsToRunOnCriteriaList appends one criterion per
 * entry to the existing runOnCriteriaList, so calling it twice adds the entries twice.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class RunTestsRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> testCaseIds;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestCaseType testRunType;

    @Deprecated
    private List<String> testSystemIds;

    private List<RunOnCriteria> runOnCriteriaList;

    /**
     * Defaults to true when the body omits it, and is hidden from the published schema like the
     * two fields below.
     */
    @Schema(hidden = true)
    private boolean activateChangeList = true;

    @Schema(hidden = true)
    private boolean updateChannelsWithPassword;

    @Schema(hidden = true)
    private List<String> integrationObjectIdsWithPassword;

    public void convertTestSystemIdsToRunOnCriteriaList() {

        // Creates the list even when there is nothing to convert, so callers get an empty list
        // instead of null.
        if (runOnCriteriaList == null) {
            this.runOnCriteriaList = new ArrayList<>();
        }

        if (CollectionUtils.isEmpty(testSystemIds)) {
            return;
        }

        for(String testSystemId: testSystemIds) {
            // The entry is split at the last "|": the text before it is the id and the text after
            // it the description.
            int position = StringUtils.lastIndexOf(testSystemId, "|");
            String testSystemIdValue;
            String landscapeItemSystemDescription = null;

            // an entry may have the form testSystemId|landscapeItemSystemDescription
            if (position >= 0) {
                testSystemIdValue = testSystemId.substring(0, position);
                landscapeItemSystemDescription = testSystemId.substring(position + 1);
            } else {
                testSystemIdValue = testSystemId;
            }
            this.runOnCriteriaList.add(
                RunOnCriteria.builder().testSystemId(testSystemIdValue).landscapeItemSystemDescription(landscapeItemSystemDescription).build()
            );
        }
    }
}
