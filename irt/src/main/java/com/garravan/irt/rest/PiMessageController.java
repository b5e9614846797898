/*
 * Forwards resend and cancel actions on one message, identified by alert id and agent id, to
 * ProSupportToolService, always adding the organization of the current user. Neither endpoint
 * inspects a result; a failure in the service propagates as an exception, and the finishing log
 * line and success message are then skipped.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.PiMessageOperationRequest;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.ProSupportToolService;
import com.garravan.irt.service.UserService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/pi-message")
public class PiMessageController {

    private final ProSupportToolService proSupportToolService;

    private final UserService userService;

    @PostMapping(value = "/resend", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessage(@RequestBody PiMessageOperationRequest piMessageOperationRequest) {
        log.info("POST /api/pi-message/resend {}", piMessageOperationRequest);
        // Only the alert id and agent id come from the body; the organization is always the
        // current user's.
        proSupportToolService.resendMessage(piMessageOperationRequest.getAlertId(), piMessageOperationRequest.getAgentId(), userService.retrieveOrganizationId());
        // Logged only after resendMessage returns without throwing, so a missing finishing line in
        // the log marks a failed resend.
        log.info("POST /api/pi-message/resend {} successfully finished", piMessageOperationRequest);
        return ResponseDto.create().message("Message was sent again");
    }

    @PostMapping(value = "/cancel", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelMessage(@RequestBody PiMessageOperationRequest piMessageOperationRequest) {
        log.info("POST /api/pi-message/cancel {}", piMessageOperationRequest);
        // Same flow as resend: alert and agent from the body, organization from the current user,
        // and the service call must return normally before the finishing log and the success
        // message.
        proSupportToolService.cancelMessage(piMessageOperationRequest.getAlertId(), piMessageOperationRequest.getAgentId(), userService.retrieveOrganizationId());
        log.info("POST /api/pi-message/cancel {} successfully finished", piMessageOperationRequest);
        return ResponseDto.create().message("Message was canceled");
    }

    public PiMessageController(final ProSupportToolService proSupportToolService, final UserService userService) {
        this.proSupportToolService = proSupportToolService;
        this.userService = userService;
    }
}
