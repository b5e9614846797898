package com.garravan.irt.idp;

import com.garravan.irt.service.IdpService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Signs SAML responses for agents that log on through the custom identity provider: the request
 * context of such an agent carries this signer, which builds the signed response for a SAML
 * request through the IdP service.
 */
@Slf4j
@Service
public class SamlResponseSignerService {

    private final IdpService idpService;

    public SamlResponseSignerService(IdpService idpService) {
        this.idpService = idpService;
    }

    public String signSamlResponse(String agentId, String samlRequestId) throws Exception {
        log.debug("#signSamlResponse: agentId={}, samlRequestId={}", agentId, samlRequestId);
        return idpService.generateSamlResponse(agentId, samlRequestId);
    }
}
