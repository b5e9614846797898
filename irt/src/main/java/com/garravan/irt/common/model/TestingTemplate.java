/*
 * Holds a testing template as a Lombok bean built on AbstractEntity. It keeps its own settings,
 * the test cases and recording requests it groups, and summary counters plus its latest run, and
 * callers fill and read all of these through the generated accessors.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

/**
 * toString prints the superclass output and only the five listed fields, so the lists, the nested
 * run and the mapping configuration never show up in logs.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"title", "organizationId", "scheduled", "emailNotification", "useDefaultTestSystems"})
public class TestingTemplate extends AbstractEntity {

    private String title;
    private String organizationId;
    private Date creationDate;
    private String createdBy;
    private boolean scheduled;
    private boolean emailNotification;
    private boolean useDefaultTestSystems;
    private List<RecordingRequest> recordingRequests;
    private List<TestCase> testCases;
    private List<String> testCaseIds;
    private Ticket ticket;
    private String ticketTitle;
    private int totalRuns;
    private int totalSuccessfulRuns;
    private int countOfInboundMessages;
    private ResultStatus lastRunStatus;
    private int countOfTestCases;
    private List<TestingTemplateRun> templateRuns;
    private TestingTemplateRun lastTemplateRun;
    private MappingConfiguration testingTemplateMappingConfiguration;
    private int countOfAllRecordings;
    private int countOfTestingTemplateRuns;

    // Lombok names this boolean's accessors isHasCpiTestCases and setHasCpiTestCases.
    private boolean hasCpiTestCases;

    @Override
    public String getEntityTitle() {
        return title;
    }

}
