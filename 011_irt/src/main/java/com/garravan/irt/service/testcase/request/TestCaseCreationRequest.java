/*
 * Carries the inputs for creating test cases as one mutable object, built with the Lombok builder
 * or filled through setters; it holds data only and checks none of it.
 */
package com.garravan.irt.service.testcase.request;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.tuple.Pair;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TestCaseCreationRequest {

    /**
     * Keyed by string; each value pairs a flat message list with a further string-keyed map of
     * message lists.
     */
    private Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation;
    private String agentObjectId;
    private boolean hasConfidentialData;
    private List<String> testObjectIds;
    private Agent agent;
    private String creatorUserName;
    private String testingTemplateId;
    private String testcaseTitle;
    private TestCaseType testcaseType;
    private String groupId;
    /**
     * migratedFromProToCpi and batchMode match the flags the licence validator takes as
     * parameters.
     */
    private boolean migratedFromProToCpi;
    private String archivePath;
    private String landscapeId;
    private boolean batchMode;
    private SourceOfData sourceOfData;

}
