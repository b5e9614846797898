/*
 * Holds the filters for a search over testing template runs, tied to one organization that is
 * handed to the shared criteria base class. An instance is built either with just the
 * organization, filled in later through the Lombok setters, or with every filter through the full
 * constructor. The static copy method returns a new instance with the same values. Its list and
 * date fields point at the same objects as the source, so changing one of those objects in place
 * affects both instances.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class TestingTemplateRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testingTemplateIds;
    private String resultStatus;
    /**
     * These two email flags are boxed Booleans rather than primitives, so each can be null as well
     * as true or false.
     */
    private Boolean shouldBeSentByEmail;
    private Boolean sentByEmail;
    private Date startDate;
    private Date endDate;
    private List<String> testingTemplateRunIds;

    /**
     * Only the organization is set here; every filter field stays null.
     */
    public TestingTemplateRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    public TestingTemplateRunSearchCriteria(
        String organizationId,
        List<String> testingTemplateIds,
        String resultStatus,
        Boolean shouldBeSentByEmail,
        Boolean sentByEmail,
        Date startDate,
        Date endDate,
        List<String> testingTemplateRunIds
    ) {
        super(organizationId);
        this.testingTemplateIds = testingTemplateIds;
        this.resultStatus = resultStatus;
        this.shouldBeSentByEmail = shouldBeSentByEmail;
        this.sentByEmail = sentByEmail;
        this.startDate = startDate;
        this.endDate = endDate;
        this.testingTemplateRunIds = testingTemplateRunIds;
    }

    public static TestingTemplateRunSearchCriteria copyTestingTemplateRunSearchCriteria(TestingTemplateRunSearchCriteria oldTestingTemplateRunSearchCriteria) {
        // The organization id goes in through the constructor, then all seven filters are copied
        // by reference with the generated getters and setters.
        TestingTemplateRunSearchCriteria newTestingTemplateRunSearchCriteria = new TestingTemplateRunSearchCriteria(oldTestingTemplateRunSearchCriteria.getOrganizationId());
        newTestingTemplateRunSearchCriteria.setTestingTemplateIds(oldTestingTemplateRunSearchCriteria.getTestingTemplateIds());
        newTestingTemplateRunSearchCriteria.setResultStatus(oldTestingTemplateRunSearchCriteria.getResultStatus());
        newTestingTemplateRunSearchCriteria.setShouldBeSentByEmail(oldTestingTemplateRunSearchCriteria.getShouldBeSentByEmail());
        newTestingTemplateRunSearchCriteria.setSentByEmail(oldTestingTemplateRunSearchCriteria.getSentByEmail());
        newTestingTemplateRunSearchCriteria.setStartDate(oldTestingTemplateRunSearchCriteria.getStartDate());
        newTestingTemplateRunSearchCriteria.setEndDate(oldTestingTemplateRunSearchCriteria.getEndDate());
        newTestingTemplateRunSearchCriteria.setTestingTemplateRunIds(oldTestingTemplateRunSearchCriteria.getTestingTemplateRunIds());
        return newTestingTemplateRunSearchCriteria;
    }
    
}
