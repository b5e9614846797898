/*
 * Exposes alert operations over REST under /api/alert: fetching and updating one alert, searching
 * a consumer's alerts, resending the linked CPI message, reading and replacing attachments,
 * changing many alerts' status at once and sending notifications manually. Each handler gets the
 * caller's organization id from UserService and passes it to its service calls with the request
 * data, then wraps the result or a fixed message in a ResponseDto. The handlers keep no state
 * between calls; the injected services are the only fields. Only the attachment update and upload
 * handlers carry a @Secured role list.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.AlertsSearchRequest;
import com.garravan.irt.common.dto.request.UpdateAlertsStatusRequest;
import com.garravan.irt.common.dto.request.UpdateAttachmentRequest;
import com.garravan.irt.common.dto.response.AlertsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.hcp.integration.dto.ResendCpiMessageResponse;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.CpiSupportToolService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.supporttool.AlertAttachment;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.ConsumerService;
import com.garravan.irt.service.supporttool.RuleService;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Extends BaseController, but none of these handlers call its encodePayload helper.
 */
@RestController
@RequestMapping("/api/alert")
public class AlertController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(AlertController.class);

    private final ConsumerService consumerService;
    private final RuleService ruleService;
    private final AlertService alertService;
    private final UserService userService;
    private final CpiSupportToolService cpiSupportToolService;

    @GetMapping(
        path = "/{alertId}",
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAlertById(@PathVariable("alertId") String alertId) {
        log.info("GET /api/alert/{}", alertId);
        // The alert is loaded with the caller's organization id rather than any organization named
        // in the request, and the result becomes the response data as it is.
        Alert alert = alertService.getAlertById(alertId, userService.retrieveOrganizationId(), true);
        log.info("GET /api/alert/{} successfully finished: {}", alertId, alert);
        return ResponseDto.create().data(alert);
    }

    @PutMapping(
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
        consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateAlert(@RequestBody Alert alert) {
        log.info("PUT /api/alert {}", alert);
        // The request body goes to the service together with the caller's organization id; the
        // response echoes that same body object rather than reloading the alert.
        alertService.updateAlert(alert, userService.retrieveOrganizationId());
        log.info("PUT /api/alert successfully finished: {}", alert);
        return ResponseDto.create().message("Alert was successfully updated").data(alert);
    }

    @PostMapping(
        path = "/search",
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
        consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchAlerts(@RequestBody AlertsSearchRequest alertsSearchRequest) {
        log.info("POST /api/alert/search {}", alertsSearchRequest);
        String organizationId = userService.retrieveOrganizationId();
        // The lookup is given both the consumer id and the caller's organization id, and a null
        // result stops the search before AlertService is called; for example, if it returns null
        // for consumerId "c7", the request fails with "Cannot find consumer with id c7".
        Consumer consumer = consumerService.getByIdAndOrganizationId(alertsSearchRequest.getConsumerId(), organizationId);
        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer with id %s", alertsSearchRequest.getConsumerId()));
        }
        // The resolved Consumer object, not just its id, is passed on with the original request
        // and the organization id.
        AlertsSearchResult alertsSearchResult = alertService.getAlertsByFilter(alertsSearchRequest, consumer, organizationId);
        log.info("POST /api/alert/search {} successfully finished", alertsSearchRequest);
        return ResponseDto.create().data(alertsSearchResult);
    }

    @PostMapping(value = "/{alertId}/resend-cpi-message",
        consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendCpiMessage(@PathVariable("alertId") String alertId) throws Exception {
        log.debug("POST /api/alert{}/resend-cpi-message", alertId);
        // Resending is delegated entirely to CpiSupportToolService, which receives the alert id
        // and the caller's organization id; any exception it throws propagates out of the handler,
        // as the throws Exception clause allows.
        ResendCpiMessageResponse resendCpiMessageResponse = cpiSupportToolService.resendMessage(alertId, userService.retrieveOrganizationId());
        log.debug("POST /api/alert{}/resend-cpi-message successfully finished", alertId);
        return ResponseDto.create().data(resendCpiMessageResponse);
    }

    @GetMapping(
        path = "/{alertId}/attachment/{attachmentId}",
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAttachmentById(
        @PathVariable("alertId") String alertId,
        @PathVariable("attachmentId") String attachmentId
    ) {
        log.info("GET /api/alert/{}/attachment/{}", alertId, attachmentId);

        // This load only checks that the alert exists for the caller's organization. The
        // attachment lookup below takes no organization id: it finds only attachments linked to
        // this alert, so this check is what ties the attachment to the organization.
        Alert alert = alertService.getAlertById(alertId, userService.retrieveOrganizationId(), true);
        // A null alert ends the request before the attachment is read; the message names the alert
        // id, e.g. "Cannot find alert with id a42".
        if (alert == null) {
            throw new ApplicationException(String.format("Cannot find alert with id %s", alertId));
        }

        AlertAttachment attachment = alertService.getAlertAttachmentWithoutPayloadById(alertId, attachmentId);

        // The editable flag is true only for ROLE_IRTAdmin or ROLE_IRTConfigurator, a narrower set
        // than the four roles @Secured allows on updateAttachment and uploadAttachmentPayload; for
        // example, an IRTOperator sees editable false here yet passes the role check on the update
        // endpoint.
        return ResponseDto.create()
            .data(attachment)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
            );
    }

    @PutMapping(value = "/{alertId}/attachment/update",
        consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateAttachment(@PathVariable("alertId") String alertId,
        @RequestBody UpdateAttachmentRequest request) {
        log.debug("PUT /api/alert/{}/attachment/update, RequestBody {}", alertId, request);

        // The service reports whether anything differed; the boolean only selects the response
        // message, and no data is returned either way.
        boolean isChanged = alertService.updateAttachment(alertId, request, userService.retrieveOrganizationId());

        return ResponseDto.create()
            .message(isChanged ? "Attachment was successfully updated!" : "No changes were identified.");
    }

    @PostMapping(
        value = "/attachment/upload/{oldAttachmentId}",
        consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto uploadAttachmentPayload(
        @PathVariable("oldAttachmentId") String oldAttachmentId,
        @RequestPart("payload") MultipartFile payload
    ) throws IOException {
        log.debug("POST /api/alert/attachment/upload/{}", oldAttachmentId);

        // payload.getBytes() reads the whole multipart part named "payload" into memory before the
        // service runs, and an IOException while reading propagates; whatever the service returns
        // becomes the response data.
        return ResponseDto.create()
            .data(
                alertService.uploadAttachmentPayload(payload.getBytes(), oldAttachmentId, userService.retrieveOrganizationId())
            );
    }

    @PutMapping(
        value = "/status",
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
        consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateAlertsStatus(@RequestBody UpdateAlertsStatusRequest updateAlertsStatusRequest) {
        log.debug("POST /api/alert/status. Request body: {}", updateAlertsStatusRequest);
        // All listed alerts are given the same status in one service call with the caller's
        // organization id; the success message does not depend on how many ids were sent.
        alertService.updateAlertsStatus(
            updateAlertsStatusRequest.getAlertIds(),
            updateAlertsStatusRequest.getAlertStatus(),
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create().message("Alerts were successfully updated");
    }

    @PostMapping(
        value = "/send-notifications-manually",
        produces = MediaType.APPLICATION_JSON_UTF8_VALUE,
        consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto sendNotificationsManually(@RequestBody List<String> alertIds) {
        log.debug("POST /api/alert/send-notifications-manually. Request body: {}", alertIds);
        // The body is a bare JSON array of alert id strings, e.g. ["a1","a2"]; the fixed success
        // message is returned once the service call returns without throwing.
        alertService.sendNotificationsManually(alertIds, userService.retrieveOrganizationId());
        return ResponseDto.create().message("All notifications were sent");
    }

    /**
     * Constructor injection keeps every dependency final; with this single constructor Spring
     * supplies all five services.
     */
    public AlertController(
        final ConsumerService consumerService,
        final RuleService ruleService,
        final AlertService alertService,
        final UserService userService,
        final CpiSupportToolService cpiSupportToolService
    ) {
        this.consumerService = consumerService;
        this.ruleService = ruleService;
        this.alertService = alertService;
        this.userService = userService;
        this.cpiSupportToolService = cpiSupportToolService;
    }
}
