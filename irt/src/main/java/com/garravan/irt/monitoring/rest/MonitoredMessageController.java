/*
 * REST endpoints under /api/monitoring/monitored-message for reading monitored messages, filtering
 * them, reading CPI run steps, starting polling and retrying payload downloads. Every handler
 * resolves the caller's organization id through UserServiceFacade, so the organization is never
 * read from the request. Reads and filtering go to MonitoredMessageService. Polling is sent into
 * the Camel route direct:monitoring/pollingRoute through the ProducerTemplate, while retrying
 * downloads calls PollingService directly. Both list-based endpoints reject a null or empty id
 * list before doing any work.
 */
package com.garravan.irt.monitoring.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.monitoring.dto.request.MonitoredMessageFilterRequest;
import com.garravan.irt.monitoring.dto.response.GetMonitoredMessagesByFilterResponse;
import com.garravan.irt.monitoring.service.MonitoredMessageService;
import com.garravan.irt.monitoring.service.polling.PollingService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/monitoring/monitored-message")
public class MonitoredMessageController {

    private static final Logger log = LoggerFactory.getLogger(MonitoredMessageController.class);

    private final PollingService pollingService;
    private final MonitoredMessageService monitoredMessageService;
    private final UserServiceFacade userServiceFacade;
    private final ProducerTemplate producerTemplate;

    @GetMapping(
            value = "/{monitoredMessageId}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMonitoredMessageById(@PathVariable("monitoredMessageId") String monitoredMessageId) {
        log.debug("GET /api/monitoring/monitored-message/{}", monitoredMessageId);
        // The message is looked up by its id together with the caller's organization, and the
        // service's result is returned as the response data.
        MonitoredMessage monitoredMessage = monitoredMessageService.getMonitoredMessageById(monitoredMessageId, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().data(monitoredMessage);
    }

    @PostMapping(
            value = "/filter",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto filterMonitoredMessages(@RequestBody MonitoredMessageFilterRequest monitoredMessageFilterRequest) {
        log.debug("GET /api/monitoring/filter. Request body: {}", monitoredMessageFilterRequest);
        // The request DTO builds the service's filter object with the organization id added. The
        // whole response, holding the message list and the count, becomes the response data.
        GetMonitoredMessagesByFilterResponse getMonitoredMessagesByFilterResponse = monitoredMessageService.getMonitoredMessagesByFilter(
                monitoredMessageFilterRequest.toMonitoredMessagesFilter(userServiceFacade.retrieveOrganizationId())
        );
        return ResponseDto.create().data(getMonitoredMessagesByFilterResponse);
    }

    @PostMapping(
            value = "/poll-messages",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto pollMessages(@RequestBody List<String> integrationObjectMonitorIds) {
        log.debug("POST /api/monitoring/poll-messages. Request body: {}", integrationObjectMonitorIds);
        // CollectionUtils.isEmpty is true both for null and for an empty list, so either case
        // throws ApplicationException before any route or service is called.
        if (CollectionUtils.isEmpty(integrationObjectMonitorIds)) {
            throw new ApplicationException("integrationObjectMonitorIds must not be empty");
        }
        // The route receives only the id list as its body, so the organization id has to travel
        // with it as the organizationId header.
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", userServiceFacade.retrieveOrganizationId());
        // A direct: endpoint runs its consumer in the calling thread, so this call returns only
        // after the route's synchronous processing ends. A failure in that processing propagates
        // out of this method.
        producerTemplate.sendBodyAndHeaders("direct:monitoring/pollingRoute", integrationObjectMonitorIds, headers);
        return ResponseDto.create().message("Polling was started");
    }

    @PostMapping(
            value = "/retry-payloads-downloading",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto retryPayloadsDownloading(@RequestBody List<String> integrationObjectMonitorIds) {
        log.debug("POST /api/monitoring/retry-payloads-downloading. Request body: {}", integrationObjectMonitorIds);
        // The same guard as in pollMessages: a null or empty list is rejected before the polling
        // service is called.
        if (CollectionUtils.isEmpty(integrationObjectMonitorIds)) {
            throw new ApplicationException("integrationObjectMonitorIds must not be empty");
        }
        // Unlike pollMessages, this calls PollingService directly with the ids, the organization
        // id and a false flag, so no Camel route is involved.
        pollingService.downloadPayloadsWhichWereNotDownloadedBefore(integrationObjectMonitorIds, userServiceFacade.retrieveOrganizationId(), false);
        return ResponseDto.create().message("Retry payloads downloading is started");
    }

    @GetMapping(
            value = "/{monitoredMessageId}/run-steps",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiMonitoredMessageRunSteps(@PathVariable("monitoredMessageId") String monitoredMessageId) {
        log.debug("GET /api/monitoring/monitored-message/{}/run-steps", monitoredMessageId);
        // The run steps are fetched by message id within the caller's organization and returned as
        // the response data, a list.
        List<CpiMonitoredMessageRunStep> cpiMonitoredMessageRunSteps = monitoredMessageService.getCpiMonitoredMessageRunSteps(
                monitoredMessageId, userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(cpiMonitoredMessageRunSteps);
    }

    /**
     * Spring injects all four collaborators through this constructor, and each one is kept in a
     * final field.
     */
    public MonitoredMessageController(
            final PollingService pollingService,
            final MonitoredMessageService monitoredMessageService,
            final UserServiceFacade userServiceFacade,
            final ProducerTemplate producerTemplate
    ) {
        this.pollingService = pollingService;
        this.monitoredMessageService = monitoredMessageService;
        this.userServiceFacade = userServiceFacade;
        this.producerTemplate = producerTemplate;
    }
}
