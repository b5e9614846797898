/*
 * Fetches the metadata of every object of one tracked type, picking the client that matches the
 * type and handing it a request context built for the given agent. Company profiles, trading
 * partners, agreement templates and agreements use getAllMetadata with a plain context. MIG
 * objects instead use getAllLatestMetadata with a context that preserves the integration suite
 * URL. Any other type is rejected with IllegalArgumentException.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.agreement.AgreementClient;
import com.garravan.integration.tpm.client.agreement.AgreementTemplateClient;
import com.garravan.integration.tpm.client.company.CompanyProfileClient;
import com.garravan.integration.tpm.client.mig.MessageImplementationGuidelinesClient;
import com.garravan.integration.tpm.client.trading.TradingPartnerClient;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class CloudTpmRetriever {

    private final CompanyProfileClient companyProfileClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final AgreementClient agreementClient;
    private final MessageImplementationGuidelinesClient messageImplementationGuidelinesClient;
    private final RequestContextCreationService requestContextCreationService;

    public List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Agent agent) {
        log.debug("#collectBaseTpmObjects: agent={}", agent);
        // A fresh request context is built on each call, so no context is cached between calls or
        // shared across agents.
        switch (trackedObjectType) {
            case CLOUD_COMPANY_PROFILE:
                return companyProfileClient.getAllMetadata(requestContextCreationService.createRequestContext(agent));
            case CLOUD_TRADING_PARTNER:
                return tradingPartnerClient.getAllMetadata(requestContextCreationService.createRequestContext(agent));
            case CLOUD_AGREEMENT_TEMPLATE:
                return agreementTemplateClient.getAllMetadata(requestContextCreationService.createRequestContext(agent));
            case CLOUD_AGREEMENT:
                return agreementClient.getAllMetadata(requestContextCreationService.createRequestContext(agent));
            case CLOUD_MIG:
                // This branch alone builds its context with
                // createRequestContextPreservingIntegrationSuiteUrl and asks for the latest
                // metadata instead of all metadata.
                RequestContext requestContext = requestContextCreationService.createRequestContextPreservingIntegrationSuiteUrl(agent);
                return messageImplementationGuidelinesClient.getAllLatestMetadata(requestContext);
            default:
                // Tracked types handled by other retrievers end up here, so callers must pass only
                // the five cloud types listed above.
                throw new IllegalArgumentException("Unsupported trackedObjectType: " + trackedObjectType);
        }
    }
}
