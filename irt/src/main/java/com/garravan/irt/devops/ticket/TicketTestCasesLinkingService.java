/*
 * Attaches and detaches test cases on the testing template that belongs to a ticket, as described
 * by a LinkTicketWithTestCasesRequest. The single method loads the ticket in batch mode, fails
 * with ApplicationException if it is not in the organization, and then passes the add list and the
 * deletion list, in that order, to TestingTemplateServiceFacade.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TestingTemplateServiceFacade;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.TicketDao;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TicketTestCasesLinkingService {

    private static final Logger log = LoggerFactory.getLogger(TicketTestCasesLinkingService.class);

    private final TicketDao ticketDao;
    private final TestingTemplateServiceFacade testingTemplateServiceFacade;

    /**
     * Runs inside a Spring transaction. Test cases are linked through the ticket's testing
     * template rather than stored on the ticket itself.
     */
    @Transactional
    public void linkTicketWithTestCases(String ticketId,
                                        LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest,
                                        String organizationId) {
        log.debug(
            "#linkTicketWithTestCases(String ticketId, LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest, String organizationId): {}, {}, {}",
            ticketId,
            linkTicketWithTestCasesRequest,
            organizationId
        );
        boolean batchMode = true;
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        // A missing ticket is reported as ApplicationException here, not ObjectNotFoundException.
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with ticketId %s", ticketId));
        }
        String testingTemplateId = ticket.getTestingTemplateId();
        // CollectionUtils.isNotEmpty is false for both null and empty lists, so either list can be
        // left out and its facade call is skipped.
        if (CollectionUtils.isNotEmpty(linkTicketWithTestCasesRequest.getSelectedTestCaseIdsForAdding())) {
            testingTemplateServiceFacade.attachTestCases(testingTemplateId,
                linkTicketWithTestCasesRequest.getSelectedTestCaseIdsForAdding(), organizationId
            );
        }
        if (CollectionUtils.isNotEmpty(linkTicketWithTestCasesRequest.getSelectedTestCaseIdsForDeletion())) {
            testingTemplateServiceFacade.detachTestCases(testingTemplateId,
                linkTicketWithTestCasesRequest.getSelectedTestCaseIdsForDeletion(), organizationId
            );
        }
    }
}
