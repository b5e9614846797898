/*
 * Links alerts to a ticket within one transaction and, on request, builds test cases from those
 * alerts and links them to the same ticket. The ticket is loaded by id and organization first, so
 * a request for an unknown ticket fails before anything is written. The requested alert ids are
 * narrowed to the alerts the alert search returns for the organization. Links already stored for
 * the ticket are skipped, and only the rest are added. Test case creation and linking are
 * delegated to the creation facade and to the test case linking service.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.request.AttachAlertsToTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.AlertServiceFacade;
import com.garravan.irt.common.facade.TestCaseCreationServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.getValuesList;

@Service
@Slf4j
@RequiredArgsConstructor
public class TicketAlertsLinkingService {

    private final TicketDao ticketDao;
    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;
    private final AlertServiceFacade alertServiceFacade;

    private final TestCaseCreationServiceFacade testCaseCreationServiceFacade;

    @Transactional
    public void attachAlerts(
        AttachAlertsToTicketRequest attachAlertsToTicketRequest,
        String organizationId
    ) throws LicenseException {
        log.debug(
            "#attachAlerts(AttachAlertsToTicketRequest attachAlertsToTicketRequest, String organizationId): {}, {}",
            attachAlertsToTicketRequest,
            organizationId
        );
        boolean batchMode = true;
        String ticketId = attachAlertsToTicketRequest.getTicketId();
        Ticket existingTicket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (existingTicket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }

        List<String> alertIds = attachAlertsToTicketRequest.getAlertIds();
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setAlertIds(alertIds);
        alertSearchCriteria.setInitAttachments(true);

        List<Alert> alerts = alertServiceFacade.searchAlerts(alertSearchCriteria, organizationId, true);
        // Replaces the requested ids with the ids of the found alerts, so any id the search does
        // not return is dropped; for example, requesting a1, a2 and x with only a1 and a2 found
        // leaves a1 and a2.
        alertIds = getValuesList(alerts, AbstractEntity::getId);

        List<String> alreadyAssignedAlertIds = ticketDao.getAlertIdsByTicketId(ticketId, batchMode);
        // Removing ids that are already linked keeps the ticket from getting a second link to the
        // same alert: with a1 and a2 found and a1 already linked, only a2 is added.
        alertIds.removeAll(alreadyAssignedAlertIds);

        for (String alertId : alertIds) {
            ticketDao.addLinkBetweenTicketAndAlert(ticketId, alertId, batchMode);
        }

        boolean createTestCaseAutomatically = attachAlertsToTicketRequest.isCreateTestCaseAutomatically();
        if (createTestCaseAutomatically) {
            // Iterates over every alert found by the search, not just the newly linked ones, so
            // each of them gets its own created test cases linked to the ticket.
            for (Alert alert : alerts) {
                existingTicket.setInboundMessage(attachAlertsToTicketRequest.getInboundMessage());
                List<TestCase> testCases = testCaseCreationServiceFacade.createFromAlert(alert, existingTicket, organizationId);
                LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest = new LinkTicketWithTestCasesRequest();
                linkTicketWithTestCasesRequest.setSelectedTestCaseIdsForAdding(getValuesList(testCases, AbstractEntity::getId));
                ticketTestCasesLinkingService.linkTicketWithTestCases(existingTicket.getId(), linkTicketWithTestCasesRequest, organizationId);
            }
        }
    }
}
