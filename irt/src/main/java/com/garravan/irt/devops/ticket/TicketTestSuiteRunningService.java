/*
 * Starts a run of a ticket's testing template. The ticket is looked up by internal id or
 * tracking-system id, and a request is built for its single template, with run-on criteria
 * attached to that template only when supplied. The request is sent to the testing-template
 * facade. Its result is reduced to the first created run id and the test-case preparation
 * warnings.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.dto.request.RunTestingTemplatesRequest;
import com.garravan.irt.common.facade.TestingTemplateServiceFacade;
import com.garravan.irt.common.facade.dto.TemplateRunningResult;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.ticket.dto.response.TicketRunningResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TicketTestSuiteRunningService {

    private static final Logger log = LoggerFactory.getLogger(TicketTestSuiteRunningService.class);

    private final TicketSearchService ticketSearchService;

    private final TestingTemplateServiceFacade testingTemplateServiceFacade;

    /**
     * Throws IllegalArgumentException when no ticket matches either kind of id in the
     * organization.
     */
    public TicketRunningResult runTicket(
        String ticketIdOrTechnicalTicketId,
        List<RunOnCriteria> runOnCriteriaList,
        String organizationId,
        boolean disableAutomaticPolling
    ) {
        log.debug(
            "#runTicket(String ticketIdOrTechnicalTicketId, List<RunOnCriteria> runOnCriteriaList, String organizationId, boolean disableAutomaticPolling): {}, {}, {}, {}",
            ticketIdOrTechnicalTicketId, runOnCriteriaList, organizationId, disableAutomaticPolling
        );
        boolean batchMode = true;

        Ticket ticket = ticketSearchService.findTicketByIdOrTechnicalId(ticketIdOrTechnicalTicketId, organizationId, true);
        if (ticket == null) {
            throw new IllegalArgumentException("Ticket with id (or tracking system ticket id) " + ticketIdOrTechnicalTicketId + " wasn't found!");
        }

        RunTestingTemplatesRequest runTestingTemplatesRequest = new RunTestingTemplatesRequest();
        // Only the ticket's own testing template is run.
        runTestingTemplatesRequest.setTestingTemplateIds(
            Collections.singletonList(
                ticket.getTestingTemplateId()
            )
        );

        // When the list is null or empty, the request leaves the template-to-criteria map unset
        // instead of sending an empty entry.
        if (CollectionUtils.isNotEmpty(runOnCriteriaList)) {
            Map<String, List<RunOnCriteria>> testingTemplateIdToTestSystemIds = new HashMap<>();
            testingTemplateIdToTestSystemIds.put(ticket.getTestingTemplateId(), runOnCriteriaList);
            runTestingTemplatesRequest.setTestingTemplateIdToRunOnCriteriaList(
                testingTemplateIdToTestSystemIds
            );
        }

        // The disableAutomaticPolling flag is passed through unchanged to the facade.
        TemplateRunningResult templateRunningResult = testingTemplateServiceFacade.runTestingTemplates(runTestingTemplatesRequest, organizationId, disableAutomaticPolling);

        TicketRunningResult ticketRunningResult = new TicketRunningResult();
        // Only the first created run id is reported, and it is null when the facade created no
        // run.
        ticketRunningResult.setTestingTemplateRunId(templateRunningResult.getCreatedTestingTemplateRunIds().isEmpty() ? null : templateRunningResult.getCreatedTestingTemplateRunIds().get(0));
        // Warnings are appended to the result's own warning list rather than replacing it.
        ticketRunningResult.getTestCasePreparationWarnings().addAll(templateRunningResult.getTestCasePreparationWarnings());
        return ticketRunningResult;
    }

    public TicketTestSuiteRunningService(
        final TicketSearchService ticketSearchService,
        final TestingTemplateServiceFacade testingTemplateServiceFacade
    ) {
        this.ticketSearchService = ticketSearchService;
        this.testingTemplateServiceFacade = testingTemplateServiceFacade;
    }
}
