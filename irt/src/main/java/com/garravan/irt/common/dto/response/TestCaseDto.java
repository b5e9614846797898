/*
 * Carries a test case as a flat response object: plain fields, plus nested id-and-title pairs for
 * the agent object, test objects and test suites, with Lombok generating every getter, setter and
 * toString.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class TestCaseDto {
    private String id;
    private String agentObjectId;
    private Date creationDate;
    private String createdBy;
    private ProcessingType processingType;
    private String title;
    private TestCaseType testCaseType;
    private boolean hasConfidentialData;
    private String additionalData;
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private int countOfMessages;
    private ResultStatus lastTestRunStatus;
    private int lastTestRunDuration;
    /**
     * The agent and each test object are reduced to an id and a title by the nested
     * IntegrationObjectDto rather than full model objects.
     */
    private IntegrationObjectDto agentObject;
    private List<IntegrationObjectDto> testObjects;
    private List<TestSuiteDto> testSuites;

    @Getter
    @Setter
    @ToString
    public static class IntegrationObjectDto {
        private String id;
        private String title;
    }

    @Getter
    @Setter
    @ToString
    public static class TestSuiteDto {
        private String id;
        private String title;
    }
}
