/*
 * Links each UNEXPECTED test run result of an organization to the message run that shares its test
 * run id and inbound message id, skipping pairs that are already linked. processForOrganization
 * first counts the matching results, then reads them in pages of COUNT_ON_PAGE sorted by ID. For
 * each page it loads candidate message runs and existing links, matches them by a composite key,
 * and gathers new pairs in a map from message run id to result ids. Links are written only after
 * all pages have been read, with one DAO call per pair.
 */
package com.garravan.irt.dao.migration.v2310;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.MessageRunToTestRunResultLink;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class LinkUnexpectedTestRunResultsAndMessageRuns extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(LinkUnexpectedTestRunResultsAndMessageRuns.class);

    private static final String PROPERTY_NAME = "unexpectedTestRunResultsAndMessageRunsAreLinked";

    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;

    /**
     * Page size used both for the offset arithmetic in getUnexpectedTestRunResults and for the
     * page count in getCountOfPages.
     */
    private static final int COUNT_ON_PAGE = 1000;

    public LinkUnexpectedTestRunResultsAndMessageRuns(PlatformTransactionManager platformTransactionManager,
                                                      OrganizationDao organizationDao,
                                                      PropertyDao propertyDao,
                                                      @Value("${irt.deployment-type}") String deploymentType,
                                                      TestRunResultDao testRunResultDao,
                                                      MessageRunDao messageRunDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.testRunResultDao = testRunResultDao;
        this.messageRunDao = messageRunDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int unexpectedTestRunResultsCount = getCountOfUnexpectedTestRunResultsByFilter(organizationId, batchMode);
        // A count of zero still yields one page, so the loop runs once and reads an empty page.
        int countOfPages = getCountOfPages(unexpectedTestRunResultsCount);

        // The sets drop duplicate result ids per message run, so each pair is written at most
        // once.
        Map<String, Set<String>> messageRunIdToUnexpectedTestRunResultIds = new HashMap<>();

        for (int pageNumber = 0; pageNumber < countOfPages; pageNumber++) {
            List<TestRunResult> testRunResults = getUnexpectedTestRunResults(pageNumber, organizationId, batchMode);
            MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
            // Test run ids and inbound message ids are filtered as two separate lists, so message
            // runs can come back whose pair of values belongs to no result on the page. The
            // composite-key lookup below ignores those.
            messageRunSearchCriteria.setTestRunIds(
                Utils.getValuesList(testRunResults, TestRunResult::getTestRunId)
            );
            messageRunSearchCriteria.setInboundMessageIds(
                Utils.getValuesList(testRunResults, TestRunResult::getInboundMessageId)
            );
            List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
            // Keyed the same way as getUniqueKey(TestRunResult), so each result finds its message
            // run through "testRunId|inboundMessageId".
            Map<String, MessageRun> messageRunMap = Utils.buildIdToObjectMap(messageRuns, LinkUnexpectedTestRunResultsAndMessageRuns::getUniqueKey);
            // Existing links are fetched only for this page's result ids, which covers every
            // result the contains check below looks at.
            List<MessageRunToTestRunResultLink> messageRunToTestRunResultLinks = messageRunDao.selectMessageRunToTestRunResultLinksByTestRunResultIds(
                Utils.getValuesList(testRunResults, AbstractEntity::getId)
            );
            for (TestRunResult testRunResult : testRunResults) {
                String key = getUniqueKey(testRunResult);
                MessageRun messageRun = messageRunMap.get(key);
                if (messageRun != null) {
                    // The lookup uses List.contains, so it depends on how
                    // MessageRunToTestRunResultLink defines equals for a new object holding the
                    // message run id and the result id.
                    if (messageRunToTestRunResultLinks.contains(new MessageRunToTestRunResultLink(messageRun.getId(), testRunResult.getId()))) {
                        log.info("unexpected test run result {} and message run {} are already linked", testRunResult, messageRun);
                        continue;
                    }

                    Set<String> unexpectedTestRunResultIds = messageRunIdToUnexpectedTestRunResultIds.computeIfAbsent(messageRun.getId(), k -> new HashSet<>());
                    unexpectedTestRunResultIds.add(testRunResult.getId());
                } else {
                    // A result without a matching message run is only logged and stays unlinked.
                    log.warn("Can't find a message run for test run result {}", testRunResult);
                }
            }
        }

        // Counts DAO calls made, one per distinct pair across all pages.
        int linksCounter = 0;
        for (Map.Entry<String, Set<String>> entry : messageRunIdToUnexpectedTestRunResultIds.entrySet()) {
            String messageRunId = entry.getKey();
            Set<String> testRunResultIds = entry.getValue();
            for (String testRunResultId : testRunResultIds) {
                messageRunDao.addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId, batchMode);
                linksCounter++;
            }
        }

        log.info("{} links between test run results and message runs were created", linksCounter);
    }

    private int getCountOfUnexpectedTestRunResultsByFilter(String organizationId, boolean batchMode) {
        TestRunResultFilter testRunResultFilter = new TestRunResultFilter(organizationId);
        // The count query and the page queries both restrict to UNEXPECTED, the count through the
        // status list and the pages through the status name. The page count is only right if both
        // select the same rows.
        testRunResultFilter.setResultStatuses(Collections.singletonList(ResultStatus.UNEXPECTED));
        return testRunResultDao.getCountOfTestRunResultsByFilter(testRunResultFilter, batchMode);
    }

    private List<TestRunResult> getUnexpectedTestRunResults(int pageNumber, String organizationId, boolean batchMode) {
        TestRunResultFilter testRunResultFilter = new TestRunResultFilter(organizationId);
        testRunResultFilter.setResultStatusName(
            ResultStatus.UNEXPECTED.name()
        );
        testRunResultFilter.setCountOfObjectsOnPage(COUNT_ON_PAGE);
        // The offset grows by one page per call, so page 2 skips 2000 rows. The ID sort keeps page
        // boundaries stable from one call to the next.
        testRunResultFilter.setCountOfSkippedObjects(pageNumber * COUNT_ON_PAGE);
        testRunResultFilter.getSortEntities().add(new SortEntity("ID", SortEntity.SortDirection.ASC));
        return testRunResultDao.selectByFilter(testRunResultFilter, batchMode);
    }

    private int getCountOfPages(int countOfTestRunResults) {
        // Any count below one page, including zero, gives one page.
        if (countOfTestRunResults < COUNT_ON_PAGE) {
            return 1;
        }
        // Otherwise this is a ceiling division: 2000 gives 2 pages, and 2500 gives 2 + 1 = 3.
        if (countOfTestRunResults % COUNT_ON_PAGE == 0) {
            return countOfTestRunResults / COUNT_ON_PAGE;
        }
        return countOfTestRunResults / COUNT_ON_PAGE + 1;
    }

    /**
     * The key format is "testRunId|inboundMessageId", for example "t1|m7". It must match the
     * TestRunResult variant below for map lookups to hit, and a null part is formatted as "null".
     */
    private static String getUniqueKey(MessageRun messageRun) {
        return String.format("%s|%s", messageRun.getTestRunId(), messageRun.getInboundMessageId());
    }

    private static String getUniqueKey(TestRunResult testRunResult) {
        return String.format("%s|%s", testRunResult.getTestRunId(), testRunResult.getInboundMessageId());
    }
}
