/*
 * Mutable holder of the inputs for creating test cases, built with the builder or either
 * constructor; its migratedFromProToCpi and batchMode fields match the flags that the licence
 * validator takes.
 */
package com.garravan.irt.service.testcase.request;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Date;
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
@NoArgsConstructor
@AllArgsConstructor
public class TestCaseCreationRequest {

    /**
     * Each string key maps to a pair: a list of messages on the left and, on the right, further
     * message lists keyed by string.
     */
    private Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation;
    private String agentObjectId;
    /**
     * Booleans start false and references start null when the no-arg constructor is used or a
     * builder field is left unset.
     */
    private boolean hasConfidentialData;
    private List<String> testObjectIds;
    private Agent agent;
    private String creatorUserName;
    private String testingTemplateId;
    private String testcaseTitle;
    private TestCaseType testcaseType;
    private String groupId;
    private boolean migratedFromProToCpi;
    private Date sourcePiTestCaseCreationDate;
    private String archivePath;
    private String landscapeId;
    private boolean batchMode;
    private SourceOfData sourceOfData;
}
