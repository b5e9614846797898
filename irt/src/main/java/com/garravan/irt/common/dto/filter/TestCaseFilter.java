/*
 * Carries the paging, sorting and field criteria for a test-case query, built either with the
 * short constructor and setters or with the long constructor. wrapParams trims the three raw type
 * and status strings and turns them into enum lists. It also passes each free-text field through
 * the inherited wrapParamForLikeStatementWithIgnoringNull, so the enum lists stay null until it or
 * a setter fills them. Sorting is prepared by validateSortEntitiesColumnNames, which renames two
 * column aliases, and by addDefaultSortsIfNecessary, which appends a CREATION_DATE sort.
 * copyTestCaseFilter clones every field into a new instance.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString(callSuper = true)
public class TestCaseFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(TestCaseFilter.class);

    /**
     * Returned by getPossibleColumnNames as the sort columns this filter accepts; it holds
     * TEST_OBJECTS_COUNT and TEST_SUITES_COUNT but not the TEST_OBJECT and TEST_SUITE aliases that
     * validateSortEntitiesColumnNames rewrites.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "CREATION_DATE", "AGENT_SYSTEM_ID", "AGENT_OBJECT_TYPE", "AGENT_OBJECT_TITLE", "TITLE", "MESSAGE", "PARTNER",
        "LANDSCAPE_NAME", "RECEIVED_INBOUND_COUNT", "RECEIVED_OUTBOUND_COUNT", "TEST_RUNS_COUNT", "LAST_TEST_RUN_STATUS",
        "LAST_TEST_RUN_DURATION", "TEST_CASE_TYPE", "CREATED_BY", "HAS_CONFIDENTIAL_DATA", "TEST_OBJECTS_COUNT",
        "TEST_SUITES_COUNT"
    );

    @Getter
    @Setter
    private String agentSystemId;

    /**
     * Raw user text; wrapParams only trims it and then derives agentObjectTypes from it, without
     * applying the LIKE helper.
     */
    @Getter
    @Setter
    private String agentObjectTypeStr;

    @Getter
    @Setter
    private String agentObjectTitle;

    @Getter
    @Setter
    private String title;

    @Getter
    @Setter
    private String message;

    @Getter
    @Setter
    private String partner;

    @Getter
    @Setter
    private String landscapeName;

    @Getter
    @Setter
    private String testObjectTitle;

    @Getter
    @Setter
    private String testSuiteTitle;

    /**
     * Raw text that wrapParams trims and converts into lastTestRunStatuses.
     */
    @Getter
    @Setter
    private String lastTestRunStatusStr;

    /**
     * Raw text that wrapParams trims and converts into testCaseTypes.
     */
    @Getter
    @Setter
    private String testCaseTypeStr;

    @Getter
    @Setter
    private String createdBy;

    /**
     * Derived field: each wrapParams call overwrites it from agentObjectTypeStr, discarding any
     * list set through the setter or by a copy.
     */
    @Getter
    @Setter
    private List<IntegrationObjectType> agentObjectTypes;

    @Getter
    @Setter
    private List<ResultStatus> lastTestRunStatuses;

    @Getter
    @Setter
    private List<TestCaseType> testCaseTypes;

    @Getter
    @Setter
    private List<String> agentObjectIds;

    @Getter
    @Setter
    private List<String> testObjectIds;

    @Getter
    @Setter
    private List<String> testSuiteIds;

    /**
     * Boxed so it can stay null, unlike the two primitive flags below, which default to false.
     */
    @Getter
    @Setter
    private Boolean hasConfidentialData;

    @Getter
    @Setter
    private boolean initFullAgentObject;

    @Getter
    @Setter
    private boolean initTrimmedDataCollections;

    public TestCaseFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Takes only the raw strings, so agentObjectTypes, lastTestRunStatuses and testCaseTypes
     * remain null after this constructor until wrapParams runs.
     */
    public TestCaseFilter(
        String organizationId, List<SortEntity> sortEntities,
        int countOfObjectsOnPage, int countOfSkippedObjects,
        String agentSystemId, String agentObjectTypeStr, String agentObjectTitle,
        String title, String message, String partner, String landscapeName,
        String testObjectTitle, String testSuiteTitle,
        String lastTestRunStatusStr, String testCaseTypeStr, String createdBy,
        List<String> agentObjectIds, List<String> testObjectIds, List<String> testSuiteIds,
        Boolean hasConfidentialData, boolean initFullAgentObject, boolean initTrimmedDataCollections
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.agentSystemId = agentSystemId;
        this.agentObjectTypeStr = agentObjectTypeStr;
        this.agentObjectTitle = agentObjectTitle;
        this.title = title;
        this.message = message;
        this.partner = partner;
        this.landscapeName = landscapeName;
        this.testObjectTitle = testObjectTitle;
        this.testSuiteTitle = testSuiteTitle;
        this.lastTestRunStatusStr = lastTestRunStatusStr;
        this.testCaseTypeStr = testCaseTypeStr;
        this.createdBy = createdBy;
        this.agentObjectIds = agentObjectIds;
        this.testObjectIds = testObjectIds;
        this.testSuiteIds = testSuiteIds;
        this.hasConfidentialData = hasConfidentialData;
        this.initFullAgentObject = initFullAgentObject;
        this.initTrimmedDataCollections = initTrimmedDataCollections;
    }

    /**
     * Each field is reassigned from its own value, so a second call would apply the helper to its
     * own output. The id lists, hasConfidentialData and the two flags are left unchanged. Trimming
     * must come first so that the converters receive the trimmed text: for example "  FAIL "
     * arrives as "FAIL".
     */
    public void wrapParams() {
        agentObjectTypeStr = Objects.nonNull(agentObjectTypeStr)
            ? agentObjectTypeStr.trim()
            : null;
        lastTestRunStatusStr = Objects.nonNull(lastTestRunStatusStr)
            ? lastTestRunStatusStr.trim()
            : null;
        testCaseTypeStr = Objects.nonNull(testCaseTypeStr)
            ? testCaseTypeStr.trim()
            : null;
        agentObjectTypes = IntegrationObjectType.convertFromPartOfShortTitle(agentObjectTypeStr);
        lastTestRunStatuses = ResultStatus.convertFromPartOfName(lastTestRunStatusStr);
        testCaseTypes = TestCaseType.convertFromPartOfTestCaseType(testCaseTypeStr);
        // The free-text fields go through the inherited helper, while the three Str fields above
        // keep their trimmed raw form.
        agentSystemId = wrapParamForLikeStatementWithIgnoringNull(agentSystemId);
        agentObjectTitle = wrapParamForLikeStatementWithIgnoringNull(agentObjectTitle);
        title = wrapParamForLikeStatementWithIgnoringNull(title);
        message = wrapParamForLikeStatementWithIgnoringNull(message);
        partner = wrapParamForLikeStatementWithIgnoringNull(partner);
        landscapeName = wrapParamForLikeStatementWithIgnoringNull(landscapeName);
        testObjectTitle = wrapParamForLikeStatementWithIgnoringNull(testObjectTitle);
        testSuiteTitle = wrapParamForLikeStatementWithIgnoringNull(testSuiteTitle);
        createdBy = wrapParamForLikeStatementWithIgnoringNull(createdBy);
    }

    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    @Override
    public void validateSortEntitiesColumnNames() {
        // A null or empty sort list skips both the renaming and the inherited validation.
        if (!CollectionUtils.isEmpty(sortEntities)) {
            // map the UI column aliases to the count columns before validation
            for (SortEntity sortEntity : sortEntities) {
                if ("TEST_OBJECT".equals(sortEntity.getColumnName())) {
                    // Renames in place, so the caller's SortEntity objects are changed too.
                    sortEntity.setColumnName("TEST_OBJECTS_COUNT");
                } else if ("TEST_SUITE".equals(sortEntity.getColumnName())) {
                    sortEntity.setColumnName("TEST_SUITES_COUNT");
                }
            }
            // Runs only after the renaming, because the aliases are absent from
            // POSSIBLE_COLUMN_NAMES while their targets are present.
            super.validateSortEntitiesColumnNames();
        }
    }

    /**
     * Appends a descending CREATION_DATE sort after any existing sorts unless a sort on that
     * column already exists. For example, [TITLE ASC] becomes [TITLE ASC, CREATION_DATE DESC],
     * while [CREATION_DATE ASC] is left as is. sortEntities must be a mutable list, since add is
     * called on it.
     */
    public void addDefaultSortsIfNecessary() {
        Map<String, SortEntity> sortEntityMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);
        if (!sortEntityMap.containsKey("CREATION_DATE")) {
            sortEntities.add(new SortEntity("CREATION_DATE", SortEntity.SortDirection.DESC));
        }
    }

    /**
     * Copies the raw and derived fields alike and does not call wrapParams, so the copy is in
     * whatever state the source was in. The Lombok setters assign references, so the copy and the
     * source share the same id and enum list objects.
     */
    public static TestCaseFilter copyTestCaseFilter(TestCaseFilter testCaseFilter) {
        TestCaseFilter newTestCaseFilter = new TestCaseFilter(testCaseFilter.getOrganizationId());
        newTestCaseFilter.setSortEntities(testCaseFilter.getSortEntities());
        newTestCaseFilter.setCountOfObjectsOnPage(testCaseFilter.getCountOfObjectsOnPage());
        newTestCaseFilter.setCountOfSkippedObjects(testCaseFilter.getCountOfSkippedObjects());
        newTestCaseFilter.setAgentSystemId(testCaseFilter.getAgentSystemId());
        newTestCaseFilter.setAgentObjectTypeStr(testCaseFilter.getAgentObjectTypeStr());
        newTestCaseFilter.setAgentObjectTitle(testCaseFilter.getAgentObjectTitle());
        newTestCaseFilter.setTitle(testCaseFilter.getTitle());
        newTestCaseFilter.setMessage(testCaseFilter.getMessage());
        newTestCaseFilter.setPartner(testCaseFilter.getPartner());
        newTestCaseFilter.setLandscapeName(testCaseFilter.getLandscapeName());
        newTestCaseFilter.setTestObjectTitle(testCaseFilter.getTestObjectTitle());
        newTestCaseFilter.setTestSuiteTitle(testCaseFilter.getTestSuiteTitle());
        newTestCaseFilter.setLastTestRunStatusStr(testCaseFilter.getLastTestRunStatusStr());
        newTestCaseFilter.setTestCaseTypeStr(testCaseFilter.getTestCaseTypeStr());
        newTestCaseFilter.setCreatedBy(testCaseFilter.getCreatedBy());
        newTestCaseFilter.setAgentObjectTypes(testCaseFilter.getAgentObjectTypes());
        newTestCaseFilter.setLastTestRunStatuses(testCaseFilter.getLastTestRunStatuses());
        newTestCaseFilter.setTestCaseTypes(testCaseFilter.getTestCaseTypes());
        newTestCaseFilter.setAgentObjectIds(testCaseFilter.getAgentObjectIds());
        newTestCaseFilter.setTestObjectIds(testCaseFilter.getTestObjectIds());
        newTestCaseFilter.setTestSuiteIds(testCaseFilter.getTestSuiteIds());
        newTestCaseFilter.setHasConfidentialData(testCaseFilter.getHasConfidentialData());
        newTestCaseFilter.setInitFullAgentObject(testCaseFilter.isInitFullAgentObject());
        newTestCaseFilter.setInitTrimmedDataCollections(testCaseFilter.isInitTrimmedDataCollections());
        return newTestCaseFilter;
    }
}
