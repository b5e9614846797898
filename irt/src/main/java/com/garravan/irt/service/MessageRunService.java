/*
 * Read-only service that answers filtered message-run queries with a total count plus the matching
 * rows. It covers plain runs and runs joined with their test run results. Both methods always
 * query in non-batch mode.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.dto.response.GetMessageRunsByFilterResponse;
import com.garravan.irt.common.dto.response.GetMessageRunsWithTestRunResultsByFilterResponse;
import com.garravan.irt.dao.daowrapper.MessageRunDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageRunService {

    private static final Logger log = LoggerFactory.getLogger(MessageRunService.class);
    private final MessageRunDao messageRunDao;

    public GetMessageRunsByFilterResponse getMessageRunsByFilter(MessageRunFilter messageRunFilter) {
        log.debug("#getMessageRunsByFilter(MessageRunFilter messageRunFilter): {}", messageRunFilter);
        boolean batchMode = false;
        // Count and page come from two separate DAO calls with the same filter, so they are not
        // taken from one read.
        return new GetMessageRunsByFilterResponse(
                messageRunDao.getCountOfMessageRunsByFilter(messageRunFilter, batchMode),
                messageRunDao.selectByFilter(messageRunFilter, batchMode)
        );
    }

    public GetMessageRunsWithTestRunResultsByFilterResponse getMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter) {
        log.debug("#getMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter): {}", messageRunFilter);
        boolean batchMode = false;
        // Same two-call pattern as above, using the count and select variants that include test
        // run results.
        return new GetMessageRunsWithTestRunResultsByFilterResponse(
                messageRunDao.getCountOfMessageRunsWithTestRunResultsByFilter(messageRunFilter, batchMode),
                messageRunDao.selectByFilterWithTestRunResults(messageRunFilter, batchMode)
        );
    }

    /**
     * The DAO is injected through the constructor and is the only state.
     */
    public MessageRunService(final MessageRunDao messageRunDao) {
        this.messageRunDao = messageRunDao;
    }
}
