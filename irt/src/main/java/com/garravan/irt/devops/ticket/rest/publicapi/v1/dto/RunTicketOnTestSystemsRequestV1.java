/*
 * Carries the request to run a ticket's test suites on chosen test systems, either as the older
 * flat testSystemIds list or as runOnCriteriaList. convertTestSystemIdsToRunOnCriteriaList folds
 * the first into the second.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.request.RunOnCriteria;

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
public class RunTicketOnTestSystemsRequestV1 {

    /**
     * Still read by the conversion method below; entries may carry a landscape item system
     * description after a pipe.
     */
    @Deprecated
    @Schema(description = "It is possible to select test system ids on which test suites will be run, otherwise the links between test cases and test objects will be used")
    private List<String> testSystemIds;

    @Schema(description = "It is possible to select test system ids on which test suites will be run, otherwise the links between test cases and test objects will be used",
        example = "[\n" +
            "  {\n" +
            "    \"_comment\": \"for binary landscapes\",\n" +
            "    \"testSystemId\": \"string\",\n" +
            "    \"landscapeId\": \"string\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"_comment\": \"for non binary landscapes\",\n" +
            "    \"testSystemId\": \"string\",\n" +
            "    \"landscapeId\": \"string\",\n" +
            "    \"targetLandscapeItemId\": \"string\"\n" +
            "  }\n" +
            "]"
    )
    private List<RunOnCriteria> runOnCriteriaList;

    /**
     * Appends one criteria entry per testSystemIds entry and clears neither list, so calling it
     * twice adds duplicates; an existing runOnCriteriaList keeps its entries ahead of the new
     * ones.
     */
    public void convertTestSystemIdsToRunOnCriteriaList() {
        if (CollectionUtils.isEmpty(testSystemIds)) {
            return;
        }
        if (runOnCriteriaList == null) {
            runOnCriteriaList = new ArrayList<>();
        }
        for (String testSystemId : testSystemIds) {
            // The position is only used as a presence test; a null entry gives -1 and becomes a
            // criteria with a null test system id.
            int position = StringUtils.lastIndexOf(testSystemId, "|");
            String testSystemIdValue, landscapeItemSystemDescription = null;
            if (position >= 0) {
                // format: "<testSystemId>|<landscapeItemSystemDescription>"
                String[] values = testSystemId.split("\\|", -1);
                testSystemIdValue = values[0];
                landscapeItemSystemDescription = values[1];
            } else {
                testSystemIdValue = testSystemId;
            }
            runOnCriteriaList.add(
                RunOnCriteria.builder()
                    .testSystemId(testSystemIdValue)
                    .landscapeItemSystemDescription(landscapeItemSystemDescription)
                    .build()
            );
        }
    }

}
