/*
 * Reads, counts, inserts and deletes testing templates through a mapper that each call picks with
 * its batchMode flag, passing list arguments through helpers inherited from AbstractDao.
 * selectByFilter is the main path: it prepares the filter, queries the templates, attaches each
 * template's ticket through TicketDao and its linked test case ids through TestCaseDao, and can
 * add a total count. searchByCriteria makes one copy of the criteria and reuses it, replacing its
 * template id list with each sublist the inherited partial-operation helper hands back and
 * appending every result to one list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.response.GetTestSuitesByFilterResponse;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateDao extends AbstractDao<TestingTemplateMapper> {

    /**
     * Used only by enrichTicketInfo, to find the tickets linked to the selected templates.
     */
    private final TicketDao ticketDao;
    /**
     * Used only by enrichTestCaseIds, to load the links from templates to test cases.
     */
    private final TestCaseDao testCaseDao;

    public TestingTemplateDao(TestingTemplateMapper testingTemplateMapper,
                              @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchTestingTemplateMapper,
                              TicketDao ticketDao,
                              TestCaseDao testCaseDao,
                              SqlSessionFactory batchSqlSessionFactory) {
        // The plain mapper, the batch mapper and the batch session factory all go to AbstractDao,
        // and getMapperWithCurrentContext(batchMode) then picks the mapper for each call.
        super(testingTemplateMapper, batchTestingTemplateMapper, batchSqlSessionFactory);
        this.ticketDao = ticketDao;
        this.testCaseDao = testCaseDao;
    }

    public List<TestingTemplate> getByTestingTemplateRunIds(List<String> testingTemplateRunIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateRunIds,
            getMapperWithCurrentContext(batchMode)::getByTestingTemplateRunIds
        );
    }

    public List<Counter> selectRecordingRequestsCountForTestingTemplates(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds,
            getMapperWithCurrentContext(batchMode)::selectRecordingRequestsCountForTestingTemplates
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria searchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);
        List<TestingTemplate> testingTemplates = new ArrayList<>();
        // Setters inside the loop act on this copy, not on searchCriteria, and any other criteria
        // fields travel with the copy to every query.
        TestingTemplateSearchCriteria partialTestingTemplateSearchCriteria = TestingTemplateSearchCriteria.copyTestingTemplateSearchCriteria(searchCriteria);
        performPartialOperation(
            numberOfElementsInAllLists,
            searchCriteria.getTestingTemplateIds(),
            sublist -> {
                // Only the template id list changes between calls, and the results of each call
                // are appended in the order the sublists arrive.
                partialTestingTemplateSearchCriteria.setTestingTemplateIds(sublist);
                testingTemplates.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestingTemplateSearchCriteria));
            }
        );
        return testingTemplates;
    }

    public GetTestSuitesByFilterResponse selectByFilter(TestSuiteFilter testSuiteFilter, boolean initCountOfTestSuitesByFilter, boolean batchMode) {
        // These three calls run before the query, and the same filter object is later passed to
        // the count query.
        testSuiteFilter.validateSortEntitiesColumnNames();
        testSuiteFilter.wrapParams();
        testSuiteFilter.addDefaultSortsIfNecessary();

        List<TestingTemplate> testSuites = getMapperWithCurrentContext(batchMode).selectByFilter(testSuiteFilter);
        // A null or empty result returns a count of 0 and an empty list even when no count was
        // requested, and it skips the ticket and test case lookups.
        if (CollectionUtils.isEmpty(testSuites)) {
            return new GetTestSuitesByFilterResponse(
                Integer.valueOf(0),
                new ArrayList<>()
            );
        }

        // The ids are gathered once and shared by both enrichment steps so that each step looks up
        // the same set of templates.
        List<String> testingTemplateIds = Utils.getValuesList(testSuites, AbstractEntity::getId);
        enrichTicketInfo(testSuites, testingTemplateIds, testSuiteFilter.getOrganizationId());
        enrichTestCaseIds(testSuites, testingTemplateIds, batchMode);

        // When no count is requested the response holds null, not 0, so callers can tell that case
        // from the empty-result path above.
        Integer countOfTestSuitesByFilter = null;
        if (initCountOfTestSuitesByFilter) {
            countOfTestSuitesByFilter = getCountOfTestSuitesByFilter(testSuiteFilter, batchMode);
        }
        return new GetTestSuitesByFilterResponse(
            countOfTestSuitesByFilter,
            testSuites
        );
    }

    public Integer getCountOfTestSuitesByFilter(TestSuiteFilter testSuiteFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTestSuitesByFilter(testSuiteFilter);
    }

    public int insert(TestingTemplate testingTemplate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testingTemplate);
    }

    /**
     * CollectionUtils.size returns 0 for a null list, so criteria without template ids give a
     * total of 0.
     */
    private int getNumberOfElementsInAllLists(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testingTemplateSearchCriteria.getTestingTemplateIds());
        return numberOfElementsInAllLists;
    }

    private void enrichTicketInfo(List<TestingTemplate> testingTemplates,
                                  List<String> testingTemplateIds,
                                  String organizationId) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTestingTemplateIds(testingTemplateIds);

        // The ticket search always passes false for batchMode, whatever mode the caller of
        // selectByFilter used.
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        Map<String, Ticket> testingTemplateIdToTicketMap = Utils.buildIdToObjectMap(tickets, Ticket::getTestingTemplateId);

        // A template with no matching ticket in the map keeps whatever ticket it already had.
        for (TestingTemplate testingTemplate : testingTemplates) {
            Ticket ticket = testingTemplateIdToTicketMap.get(testingTemplate.getId());
            if (ticket != null) {
                testingTemplate.setTicket(ticket);
            }
        }
    }

    private void enrichTestCaseIds(List<TestingTemplate> testingTemplates, List<String> testingTemplateIds, boolean batchMode) {
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);
        // Groups the links by template id, with test case ids as the values: links (T1,C1),
        // (T1,C2) and (T2,C3) give T1 mapped to [C1, C2] and T2 mapped to [C3].
        Map<String, List<String>> testingTemplateIdToArrayOfTestCaseIdsMap = Utils.buildMultiValueMapFromList(
            testingTemplateToTestCaseLinks,
            TestingTemplateToTestCaseLink::getTestingTemplateId,
            TestingTemplateToTestCaseLink::getTestCaseId
        );
        testingTemplates.forEach(
            testingTemplate -> testingTemplate.setTestCaseIds(
                MapUtils.getObject(testingTemplateIdToArrayOfTestCaseIdsMap, testingTemplate.getId(), new ArrayList<>())
            )
        );
    }

}
