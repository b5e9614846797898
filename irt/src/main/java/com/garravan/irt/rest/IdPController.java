/*
 * Exposes one endpoint that has IdpService build a SAML response for an agent id and SAML request
 * id, and returns it as a string.
 */
package com.garravan.irt.rest;

import com.garravan.irt.service.IdpService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/idp")
public class IdPController {

    private static final Logger log = LoggerFactory.getLogger(IdPController.class);

    private final IdpService idpService;

    /**
     * hasAuthority checks the exact authority idp:sign, with no ROLE_ prefix added. Checked
     * exceptions from the service propagate out of the handler.
     */
    @PreAuthorize("hasAuthority('idp:sign')")
    @GetMapping(
        path = "/sign-saml-response/{agentId}/{samlRequestId}"
    )
    @ResponseStatus(HttpStatus.OK)
    public String generateAndSignSamlResponse(@PathVariable("agentId") String agentId,
                                              @PathVariable("samlRequestId") String samlRequestId) throws Exception {
        // This is logged at info, unlike the debug logging in the other controllers, so each
        // signing request leaves a trace.
        log.info("/api/idp/sign-saml-response/{}/{}", agentId, samlRequestId);
        return idpService.generateSamlResponse(agentId, samlRequestId);
    }

    public IdPController(IdpService idpService) {
        this.idpService = idpService;
    }
}
