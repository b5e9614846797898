/*
 * Holds test-case filters for one organization: a title, lists of agent object ids and test case
 * ids, and a nullable confidential-data flag. The organization id goes to the parent constructor.
 * Instances come from either constructor, from builder(organizationId), or from the copy method,
 * which rebuilds through setters.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TestCaseSearchCriteria extends AbstractEntitySearchCriteria {

    private String title;
    private List<String> agentObjectIds;
    private List<String> testCaseIds;
    private Boolean hasConfidentialData;

    public TestCaseSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates hiddenBuilder() and toBuilder() from this constructor, and the lists are
     * kept as given.
     */
    @Builder(builderClassName = "TestCaseSearchCriteriaBuilder", builderMethodName = "hiddenBuilder", toBuilder = true)
    public TestCaseSearchCriteria(
        String organizationId,
        String title,
        List<String> agentObjectIds,
        List<String> testCaseIds,
        Boolean hasConfidentialData
    ) {
        super(organizationId);
        this.title = title;
        this.agentObjectIds = agentObjectIds;
        this.testCaseIds = testCaseIds;
        this.hasConfidentialData = hasConfidentialData;
    }

    /**
     * Returns hiddenBuilder() with the organization id preset.
     */
    public static TestCaseSearchCriteriaBuilder builder(String organizationId) {
        return TestCaseSearchCriteria.hiddenBuilder()
            .organizationId(organizationId);
    }

    /**
     * Builds the copy through the one-argument constructor and then the setters. The two id lists
     * are shared with the original rather than duplicated, so editing one list affects both
     * objects.
     */
    public static TestCaseSearchCriteria copyTestCaseSearchCriteria(TestCaseSearchCriteria oldTestCaseSearchCriteria) {
        TestCaseSearchCriteria newTestCaseSearchCriteria = new TestCaseSearchCriteria(oldTestCaseSearchCriteria.getOrganizationId());
        newTestCaseSearchCriteria.setTitle(oldTestCaseSearchCriteria.getTitle());
        newTestCaseSearchCriteria.setAgentObjectIds(oldTestCaseSearchCriteria.getAgentObjectIds());
        newTestCaseSearchCriteria.setTestCaseIds(oldTestCaseSearchCriteria.getTestCaseIds());
        newTestCaseSearchCriteria.setHasConfidentialData(oldTestCaseSearchCriteria.getHasConfidentialData());
        return newTestCaseSearchCriteria;
    }
}
