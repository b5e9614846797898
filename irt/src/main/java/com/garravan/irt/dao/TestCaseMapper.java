/*
 * MyBatis mapper for TestCase rows and two link tables joining test cases to test objects and to
 * testing templates. Besides entity reads and writes it offers id-only selects and counts keyed by
 * organization id. Links are inserted one pair at a time and deleted singly or in bulk by id
 * lists. Writes can be queued in batch mode and run by flush, which returns their BatchResult
 * entries in a raw List.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestCaseMapper {

    /**
     * Returns the single String, or null when no row matches.
     */
    String getOrganizationIdByTestCaseId(String testCaseId);

    TestCase getById(String id);

    /**
     * Returns null when nothing matches; more than one row throws TooManyResultsException.
     */
    TestCase getByIdAndOrganizationId(String id, String organizationId);

    List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria);

    List<TestCase> selectByFilter(TestCaseFilter testCaseFilter);

    /**
     * Integer return lets a null result through instead of raising a BindingException.
     */
    Integer getCountOfTestCasesByFilter(TestCaseFilter testCaseFilter);

    List<TestCase> selectByTestObjectIdAndOrganizationId(String testObjectId, String organizationId);

    int insert(TestCase testCase);

    int update(TestCase testCase);

    int deleteByIds(List<String> ids);

    int deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds);

    List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId);

    List<String> selectTestCaseIdsByTestingTemplateIdAndOrganizationId(String testingTemplateId, String organizationId);

    List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId);

    List<String> selectTestingTemplateIdsByTestCaseId(String testCaseId);

    /**
     * Primitive int return: a null from the statement raises a BindingException.
     */
    int countLinkedTestObjectsByOrganizationId(String organizationId);

    List<String> selectUsedTestSystemIdsByOrganizationId(String organizationId);

    List<String> selectLinkedTestObjectIdsByOrganizationId(String organizationId);

    int countUsedAgentObjectsByOrganizationId(String organizationId);

    List<String> selectUsedAgentObjectIdsByOrganizationId(String organizationId);

    /**
     * The two unannotated parameters bind as param1 and param2, or by name when compiled parameter
     * names are kept.
     */
    List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
        List<String> testCaseIds,
        String organizationId
    );

    List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(
            List<String> testCaseIds,
            String organizationId
    );

    List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestingTemplateIds(
        List<String> testingTemplateIds
    );

    List<PairOfStringAndInteger> selectCountOfTestCasesByTestingTemplateIds(List<String> testingTemplateIds);

    /**
     * Each call adds one link pair; in batch mode many calls collect until flush runs them
     * together.
     */
    int addLinkToTestingTemplate(String testCaseId, String testingTemplateId);

    int addLinkToTestObject(String testCaseId, String testObjectId);

    int deleteLinkToTestObject(String testCaseId, String testObjectId);

    int deleteLinkToTestObjectByTestCaseIds(List<String> testCaseIds);

    /**
     * Removes links for one test object over a list of test case ids, with both arguments bound
     * positionally.
     */
    int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds);

    int deleteLinkToTestingTemplateByTestCaseIds(List<String> testCaseIds);

    int deleteLinkToTestingTemplate(String testCaseId, String testingTemplateId);

    /**
     * Executes the queued batch statements and returns their results, or an empty list under a
     * non-batch executor.
     */
    @Flush
    List flush();
}
