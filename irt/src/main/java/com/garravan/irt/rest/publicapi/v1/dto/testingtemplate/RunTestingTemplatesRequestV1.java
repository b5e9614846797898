/*
 * Request body for running testing templates, converted into the internal
 * RunTestingTemplatesRequest by toRunTestingTemplatesRequest. Before building that request, the
 * conversion folds the deprecated map of plain test system id strings into
 * testingTemplateIdToRunOnCriteriaList, so the internal request only ever sees RunOnCriteria. The
 * conversion changes this object's own state: after the call, the criteria map is non-null and
 * holds the converted entries.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.dto.request.RunTestingTemplatesRequest;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Getter
@Setter
@ToString
public class RunTestingTemplatesRequestV1 {

    @Schema(requiredMode = REQUIRED)
    private List<String> testingTemplateIds;
    @Schema(requiredMode = REQUIRED)
    private TestCaseType testRunType;
    /**
     * Marked deprecated, and still accepted: each non-empty list here is turned into RunOnCriteria
     * during conversion and overrides any entry under the same template id in
     * testingTemplateIdToRunOnCriteriaList.
     */
    @Schema(
            description = "It is possible to select test system ids on which test suites will be run, otherwise the links between test cases and test objects will be used",
            example =
                    "{\n" +
                    "    \"testingTemplateId1\": [\n" +
                    "      \"string\"\n" +
                    "    ],\n" +
                    "    \"testingTemplateId2\": [\n" +
                    "      \"string\"\n" +
                    "    ],\n" +
                    "    \"testingTemplateId3\": [\n" +
                    "      \"string\"\n" +
                    "    ]\n" +
                    "  }")
    @Deprecated
    private Map<String, List<String>> testingTemplateIdToTestSystemIds;
    @Schema(
            description = "It is possible to select test system ids on which test suites will be run, otherwise the links between test cases and test objects will be used",
            example =
                    "{\n" +
                    "  \"testingTemplateId1\": [\n" +
                    "    {\n" +
                    "      \"_comment\": \"for non binary landscapes\",\n" +
                    "      \"testSystemId\": \"string\",\n" +
                    "      \"landscapeId\": \"string\",\n" +
                    "      \"targetLandscapeItemId\": \"string\"\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"testingTemplateId2\": [\n" +
                    "    {\n" +
                    "      \"_comment\": \"for binary landscapes\",\n" +
                    "      \"testSystemId\": \"string\",\n" +
                    "      \"landscapeId\": \"string\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}")
    private Map<String, List<RunOnCriteria>> testingTemplateIdToRunOnCriteriaList;
    /**
     * Hidden from the API schema and defaults to true, so clients that omit it keep it on.
     */
    @Schema(hidden = true)
    private boolean activateChangeList = true;
    @Schema(hidden = true)
    private boolean updateChannelsWithPassword;
    @Schema(hidden = true)
    private List<String> integrationObjectIdsWithPassword;

    /**
     * Conversion must run first so that ids sent only in the deprecated map reach the internal
     * request; the constructor arguments are positional and must stay in this order.
     */
    public RunTestingTemplatesRequest toRunTestingTemplatesRequest() {

        convertTestSystemIdsToRunOnCriteriaList();

        return new RunTestingTemplatesRequest(
                testingTemplateIds,
                testRunType,
                testingTemplateIdToRunOnCriteriaList,
                activateChangeList,
                updateChannelsWithPassword,
                integrationObjectIdsWithPassword
        );
    }

    /**
     * Package-private and not read-only: it writes into testingTemplateIdToRunOnCriteriaList
     * rather than returning a new map.
     */
    void convertTestSystemIdsToRunOnCriteriaList() {
        // Guarantees a non-null map for the internal request even when the client sent neither
        // map.
        if (testingTemplateIdToRunOnCriteriaList == null) {
            testingTemplateIdToRunOnCriteriaList = new HashMap<>();
        }
        // A null or empty deprecated map leaves the criteria map exactly as sent, apart from the
        // null-to-empty step above.
        if (MapUtils.isEmpty(testingTemplateIdToTestSystemIds)) {
            return;
        }
        for (Map.Entry<String, List<String>> testingTemplateIdToTestSystemIdsEntry : testingTemplateIdToTestSystemIds.entrySet()) {
            List<String> testSystemIds = testingTemplateIdToTestSystemIdsEntry.getValue();
            // Null or empty lists are skipped, so a template id given here with no ids does not
            // wipe out criteria sent for it in the new map.
            if (CollectionUtils.isEmpty(testSystemIds)) {
                continue;
            }
            List<RunOnCriteria> runOnCriteriaList = new ArrayList<>();
            for (String testSystemId : testSystemIds) {
                // a test system id may carry a landscape item system description after '|'
                int position = StringUtils.lastIndexOf(testSystemId, "|");
                String testSystemIdValue;
                String landscapeItemSystemDescription = null;
                if (position >= 0) {
                    // Split is at the last '|', so "a|b|c" gives id "a|b" and description "c"; a
                    // trailing '|' like "a|" gives an empty description.
                    testSystemIdValue = testSystemId.substring(0, position);
                    landscapeItemSystemDescription = testSystemId.substring(position + 1);
                } else {
                    // Without a '|' the whole string is the id and the description stays null, for
                    // example "sys1" gives id "sys1"; a null id also lands here, since
                    // StringUtils.lastIndexOf returns -1 for null.
                    testSystemIdValue = testSystemId;
                }
                // Only testSystemId and the description are set, so criteria built from the
                // deprecated format carry no landscape fields.
                runOnCriteriaList.add(RunOnCriteria.builder()
                        .testSystemId(testSystemIdValue)
                        .landscapeItemSystemDescription(landscapeItemSystemDescription)
                        .build());
            }
            // put replaces any list the client already sent for this template id in the new map.
            testingTemplateIdToRunOnCriteriaList.put(testingTemplateIdToTestSystemIdsEntry.getKey(), runOnCriteriaList);
        }
    }
}
