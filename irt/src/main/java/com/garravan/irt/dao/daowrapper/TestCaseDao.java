/*
 * Wraps the MyBatis test case mapper so that callers can read, count, insert, update and delete
 * test cases and their links to testing templates and test objects. Each public method picks a
 * mapper through the inherited getMapperWithCurrentContext, using either an explicit batchMode
 * flag or the current context. Methods taking id lists pass them to an inherited apply helper or
 * to performPartialOperation. With performPartialOperation, a callback makes one mapper call per
 * portion of the list and gathers the rows or counts into a local list or MutableInt. The filter
 * and criteria methods copy their input once and overwrite one id list in that copy before each
 * call, instead of setting fields on the caller's object.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestCaseDao extends AbstractDao<TestCaseMapper> {

    /**
     * Both mappers and the session factory go to AbstractDao. The second mapper is the bean
     * qualified as "batchTestCaseMapper", which getMapperWithCurrentContext can hand out when
     * batch mode is asked for.
     */
    public TestCaseDao(TestCaseMapper mapper, @Qualifier("batchTestCaseMapper") TestCaseMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public TestCase getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The bound method reference evaluates getMapperWithCurrentContext(batchMode) once, when
        // the reference is created, so every call the helper makes goes to that same mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testingTemplateIds,
            getMapperWithCurrentContext(batchMode)::deleteTestingTemplateToTestCaseLinksByTestingTemplateIds
        );
    }

    public List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId, boolean batchMode) {

        // CollectionUtils.size returns 0 for a null list, so a null agentObjectIds is passed on as
        // a total of zero rather than failing here.
        int numberOfElementsInAllLists = CollectionUtils.size(agentObjectIds);

        List<String> testCaseIds = new ArrayList<>();

        // Unlike the method references above, this lambda calls getMapperWithCurrentContext again
        // for each portion. Rows from each portion are appended to testCaseIds in the order the
        // callback runs.
        performPartialOperation(
            numberOfElementsInAllLists,
            agentObjectIds,
            elementsForOperation -> testCaseIds.addAll(getMapperWithCurrentContext(batchMode).selectTestCaseIdsByAgentObjectIdsAndOrganizationId(elementsForOperation, organizationId))
        );

        return testCaseIds;
    }

    public List<String> selectTestingTemplateIdsByTestCaseId(String testCaseId) {
        return getMapperWithCurrentContext().selectTestingTemplateIdsByTestCaseId(testCaseId);
    }

    public List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId, boolean batchMode) {

        int numberOfElementsInAllLists = CollectionUtils.size(testCaseIds);

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = new ArrayList<>();

        performPartialOperation(
            numberOfElementsInAllLists,
            testCaseIds,
            elementsForOperation -> testObjectToTestCaseLinks.addAll(getMapperWithCurrentContext(batchMode).selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(elementsForOperation, organizationId))
        );

        return testObjectToTestCaseLinks;
    }

    public List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId, boolean batchMode) {

        int numberOfElementsInAllLists = CollectionUtils.size(testCaseIds);

        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = new ArrayList<>();

        performPartialOperation(
            numberOfElementsInAllLists,
            testCaseIds,
            elementsForOperation -> testingTemplateToTestCaseLinks.addAll(getMapperWithCurrentContext(batchMode).selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(elementsForOperation, organizationId))
        );

        return testingTemplateToTestCaseLinks;
    }

    public List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds,
            getMapperWithCurrentContext(batchMode)::selectTestingTemplateToTestCaseLinksByTestingTemplateIds
        );
    }

    public List<TestCase> selectByTestObjectIdAndOrganizationId(String testObjectId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestObjectIdAndOrganizationId(testObjectId, organizationId);
    }

    public int insert(TestCase testCase, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testCase);
    }

    public int update(TestCase testCase, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(testCase);
    }

    public List<PairOfStringAndInteger> selectCountOfTestCasesByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds,
            getMapperWithCurrentContext(batchMode)::selectCountOfTestCasesByTestingTemplateIds
        );
    }

    public int addLinkToTestingTemplate(String testCaseId, String testingTemplateId) {
        return getMapperWithCurrentContext().addLinkToTestingTemplate(testCaseId, testingTemplateId);
    }

    public int addLinkToTestObject(String testCaseId, String testIntegrationObjectId) {
        return getMapperWithCurrentContext().addLinkToTestObject(testCaseId, testIntegrationObjectId);
    }

    public int deleteLinkToTestObjectByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testCaseIds,
            getMapperWithCurrentContext(batchMode)::deleteLinkToTestObjectByTestCaseIds
        );
    }

    public int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds, boolean batchMode) {

        int numberOfElementsInAllLists = CollectionUtils.size(testCaseIds);

        // A MutableInt is used because a local int cannot be reassigned inside the lambda. Each
        // portion's deleted-row count is added to it.
        MutableInt countOfDeletedRowsWrapper = new MutableInt(0);

        // Only testCaseIds is split here; the same testObjectId is sent with every portion.
        performPartialOperation(
            numberOfElementsInAllLists,
            testCaseIds,
            testCaseIdsForOperation -> countOfDeletedRowsWrapper.add(
                getMapperWithCurrentContext(batchMode).deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(testObjectId, testCaseIdsForOperation)
            )
        );

        return countOfDeletedRowsWrapper.getValue();
    }

    public int deleteLinkToTestingTemplateByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testCaseIds,
            getMapperWithCurrentContext(batchMode)::deleteLinkToTestingTemplateByTestCaseIds
        );
    }

    public List<TestCase> searchByCriteria(TestCaseSearchCriteria searchCriteria) {
        // Takes the mode from the inherited isBatchContext() instead of a caller-supplied flag.
        return searchByCriteria(searchCriteria, isBatchContext());
    }

    //partitioning by agentObjectIds (if size > 2000), otherwise by testCaseIds
    public List<TestCase> searchByCriteria(TestCaseSearchCriteria searchCriteria, boolean batchMode) {

        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);

        List<TestCase> testCases = new ArrayList<>();

        // A single copy is reused for every portion. Each callback overwrites one list in it
        // before the mapper call, so the mapper always sees the portion that is current at that
        // moment.
        TestCaseSearchCriteria partialTestCaseSearchCriteria = TestCaseSearchCriteria.copyTestCaseSearchCriteria(searchCriteria);

        // Agent object ids are split only when that list alone exceeds MAX_NUMBER_OF_PARAMS, and
        // then testCaseIds stays whole in the copy. Otherwise testCaseIds is split and the agent
        // ids stay as copied. For example, 10 agent ids and 5 test case ids give a total of 15 and
        // take the else branch.
        if (CollectionUtils.size(searchCriteria.getAgentObjectIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                searchCriteria.getAgentObjectIds(),
                agentObjectIdsForOperation -> {
                    partialTestCaseSearchCriteria.setAgentObjectIds(agentObjectIdsForOperation);
                    testCases.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestCaseSearchCriteria));
                }
            );
        } else {
            // There is no early return in this method. Even a small input goes through
            // performPartialOperation, with the test case id list as the list to split.
            performPartialOperation(
                numberOfElementsInAllLists,
                searchCriteria.getTestCaseIds(),
                testCaseIdsForOperation -> {
                    partialTestCaseSearchCriteria.setTestCaseIds(testCaseIdsForOperation);
                    testCases.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestCaseSearchCriteria));
                }
            );
        }

        return testCases;
    }

    public List<TestCase> selectByFilter(TestCaseFilter testCaseFilter, boolean batchMode) {

        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testCaseFilter);

        // When the three lists together hold no more than MAX_NUMBER_OF_PARAMS ids, one mapper
        // call is made with the caller's own filter and no copy is made.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).selectByFilter(testCaseFilter);
        }

        List<TestCase> testCases = new ArrayList<>();

        TestCaseFilter partialTestCaseFilter = TestCaseFilter.copyTestCaseFilter(testCaseFilter);

        if (CollectionUtils.size(testCaseFilter.getAgentObjectIds()) > MAX_NUMBER_OF_PARAMS) {
            // The list to split is read from the copy before the callback runs. Setting a new list
            // on the copy inside the callback therefore replaces the field without changing the
            // list performPartialOperation was given.
            performPartialOperation(
                numberOfElementsInAllLists,
                partialTestCaseFilter.getAgentObjectIds(),
                agentObjectIdsForOperation -> {
                    partialTestCaseFilter.setAgentObjectIds(agentObjectIdsForOperation);
                    testCases.addAll(getMapperWithCurrentContext(batchMode).selectByFilter(partialTestCaseFilter));
                }
            );
        } else if (CollectionUtils.size(testCaseFilter.getTestObjectIds()) > MAX_NUMBER_OF_PARAMS) {
            // This branch is reached only when the agent ids are within the limit but the test
            // object ids alone exceed it. The agent ids then stay whole.
            performPartialOperation(
                numberOfElementsInAllLists,
                partialTestCaseFilter.getTestObjectIds(),
                testObjectIdsForOperation -> {
                    partialTestCaseFilter.setTestObjectIds(testObjectIdsForOperation);
                    testCases.addAll(getMapperWithCurrentContext(batchMode).selectByFilter(partialTestCaseFilter));
                }
            );
        } else {
            // Reached when the total exceeds the limit but neither agent nor test object ids do
            // alone. Here the test suite ids are the list that is split, and the other two lists
            // are sent whole with each portion.
            performPartialOperation(
                numberOfElementsInAllLists,
                partialTestCaseFilter.getTestSuiteIds(),
                testSuiteIdsForOperation -> {
                    partialTestCaseFilter.setTestSuiteIds(testSuiteIdsForOperation);
                    testCases.addAll(getMapperWithCurrentContext(batchMode).selectByFilter(partialTestCaseFilter));
                }
            );
        }

        return testCases;
    }

    public Integer getCountOfTestCasesByFilter(TestCaseFilter testCaseFilter, boolean batchMode) {

        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testCaseFilter);

        // The same total check as in selectByFilter decides between a single count query and
        // summed partial counts.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).getCountOfTestCasesByFilter(testCaseFilter);
        }

        // The sum of the per-portion counts is kept in this wrapper, since the lambdas cannot
        // reassign a local int.
        MutableInt intWrapper = new MutableInt(0);

        TestCaseFilter partialTestCaseFilter = TestCaseFilter.copyTestCaseFilter(testCaseFilter);

        // The branch order matches selectByFilter, so a given filter is split along the same list
        // for counting as for selecting.
        if (CollectionUtils.size(testCaseFilter.getAgentObjectIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                partialTestCaseFilter.getAgentObjectIds(),
                agentObjectIdsForOperation -> {
                    partialTestCaseFilter.setAgentObjectIds(agentObjectIdsForOperation);
                    intWrapper.add(getMapperWithCurrentContext(batchMode).getCountOfTestCasesByFilter(partialTestCaseFilter));
                }
            );
        } else if (CollectionUtils.size(testCaseFilter.getTestObjectIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                partialTestCaseFilter.getTestObjectIds(),
                testObjectIdsForOperation -> {
                    partialTestCaseFilter.setTestObjectIds(testObjectIdsForOperation);
                    intWrapper.add(getMapperWithCurrentContext(batchMode).getCountOfTestCasesByFilter(partialTestCaseFilter));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                partialTestCaseFilter.getTestSuiteIds(),
                testSuiteIdsForOperation -> {
                    partialTestCaseFilter.setTestSuiteIds(testSuiteIdsForOperation);
                    intWrapper.add(getMapperWithCurrentContext(batchMode).getCountOfTestCasesByFilter(partialTestCaseFilter));
                }
            );
        }

        // The summed count is boxed to Integer. On the short-circuit path above, the mapper's
        // Integer is returned as is.
        return intWrapper.getValue();
    }

    public List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId) {
        // Without a batchMode argument, the mapper comes from the no-argument
        // getMapperWithCurrentContext, as in the other methods that take no flag.
        return getMapperWithCurrentContext().selectTestCaseIdsByTestingTemplateId(testingTemplateId);
    }

    public List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTestCaseIdsByTestingTemplateId(testingTemplateId);
    }

    public TestCase getByIdAndOrganizationId(String testCaseId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(testCaseId, organizationId);
    }

    /**
     * Sums the sizes of the two id lists, with null counting as 0. For example, 3 agent ids and a
     * null testCaseIds give 3. searchByCriteria passes this total to performPartialOperation.
     */
    private int getNumberOfElementsInAllLists(TestCaseSearchCriteria testCaseSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testCaseSearchCriteria.getAgentObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(testCaseSearchCriteria.getTestCaseIds());

        return numberOfElementsInAllLists;
    }

    /**
     * Sums the sizes of the agent, test object and test suite id lists, with a null list counting
     * as 0. For example, 3, null and 4 give 7. The filter methods compare this total with
     * MAX_NUMBER_OF_PARAMS before choosing a list to split.
     */
    private int getNumberOfElementsInAllLists(TestCaseFilter testCaseFilter) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testCaseFilter.getAgentObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(testCaseFilter.getTestObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(testCaseFilter.getTestSuiteIds());

        return numberOfElementsInAllLists;
    }
}
