/*
 * Builds a RequestContext from an Agent for calls to that agent's platform. The three public
 * factories differ in how connection properties are extracted, which rest template wrapper key is
 * set, and whether a CPI public API URL may override the endpoint. They then share
 * enrichRequestContextWithAgentData, which copies authentication, SSO and IdP settings, decrypts
 * the stored secrets with IrtCipher, and may replace protocol, host and port with those of the
 * public API URL.
 */
package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.CloudPlatformType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.Platform;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.idp.SamlResponseSignerService;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.garravan.irt.util.IrtCipher;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.model.enumeration.Platform.API_MANAGEMENT;
import static com.garravan.irt.common.model.enumeration.Platform.CPI;

@Component
@AllArgsConstructor
public class RequestContextCreationService {

    private final SamlResponseSignerService samlResponseSignerService;

    /**
     * Connection properties come from the platform-type-aware extractor, and the wrapper key is
     * the plain agent id. The CPI public API URL override stays enabled.
     */
    public RequestContext createRequestContextSettingClientIdAndSecretConnectionProperties(Agent agent) {
        RequestContext requestContext = new RequestContext();
        requestContext.setConnectionProperties(ConnectionPropertiesUtils.extractConnectionPropertiesFromAgentUsingPlatformType(agent));
        enrichRequestContextWithAgentData(requestContext, agent, agent.getId(), false);
        return requestContext;
    }

    /**
     * For integration suite agents, the wrapper key gets a suffix so it differs from the plain
     * agent id key. The CPI URL override is also switched off, so the extracted endpoint is kept.
     */
    public RequestContext createRequestContextPreservingIntegrationSuiteUrl(Agent agent) {
        RequestContext requestContext = new RequestContext();
        requestContext.setConnectionProperties(CommonClientHelper.transformToConnectionProperties(agent));
        String restTemplateWrapperKey = agent.getId();
        if (agent.isIntegrationSuite()) {
            restTemplateWrapperKey = RequestContextCreationUtils.buildKeyForWebApiRequestsWithIntegrationSuiteUrl(agent.getId());
        }
        enrichRequestContextWithAgentData(requestContext, agent, restTemplateWrapperKey, agent.isIntegrationSuite());
        return requestContext;
    }

    public RequestContext createRequestContext(Agent agent) {
        RequestContext requestContext = new RequestContext();
        requestContext.setConnectionProperties(CommonClientHelper.transformToConnectionProperties(agent));
        enrichRequestContextWithAgentData(requestContext, agent, agent.getId(), false);
        return requestContext;
    }

    /**
     * The ignore flag only gates the CPI override at the end. The API_MANAGEMENT replacement
     * inside the OAuth branch does not consult it.
     */
    private void enrichRequestContextWithAgentData(RequestContext requestContext, Agent agent, String restTemplateWrapperKey, boolean ignoreUpdateOfUrlByPublicApiUrl) {
        // Enum.valueOf maps by constant name, so it throws IllegalArgumentException if the agent's
        // value has no constant with the same name.
        requestContext.setCloudPlatformType(CloudPlatformType.valueOf(agent.getDeserializedAdditionalData().getCloudPlatformType().toString()));
        requestContext.setPlatform(Platform.valueOf(agent.getPlatform().toString()));
        requestContext.setRestTemplateWrapperKey(restTemplateWrapperKey);
        requestContext.setAuthenticationType(agent.getDeserializedAdditionalData().getAuthenticationType());
        requestContext.setLoginPageUrl(agent.getDeserializedAdditionalData().getLoginUrl());
        requestContext.setSsoUrl(agent.getDeserializedAdditionalData().getSsoUrl());
        requestContext.setUseCustomIdp(agent.getDeserializedAdditionalData().isUseCustomIdp());
        requestContext.setSamlUrl(agent.getDeserializedAdditionalData().getSamlUrl());
        requestContext.setSamlResponseSigner(samlResponseSignerService);
        requestContext.setGarravanAgentId(agent.getId());
        requestContext.setIdpName(agent.getIdpName());

        // The IdP client id and secret are set only for a custom IdP, and the stored secret is
        // decrypted first.
        if (requestContext.isUseCustomIdp()) {
            requestContext.setIdpApiClientId(agent.getDeserializedAdditionalData().getIdpApiClientId());
            requestContext.setIdpApiClientSecret(IrtCipher.decrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }

        if (AuthenticationType.OAUTH.equals(requestContext.getAuthenticationType())) {
            requestContext.setOauthUrl(agent.getDeserializedAdditionalData().getOauthUrl());
            requestContext.setClientId(agent.getDeserializedAdditionalData().getPublicApiClientId());
            requestContext.setClientSecret(IrtCipher.decrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));

            // For API_MANAGEMENT with OAuth, the public API URL replaces protocol, host and port
            // whatever the ignore flag says.
            if (API_MANAGEMENT.equals(agent.getPlatform())) {
                updateUrlInConnectionProperties(agent.getDeserializedAdditionalData().getPublicApiUrl(), requestContext);
            }
        }

        // CPI switches to the public API URL only when overriding is allowed and that URL is
        // non-empty.
        if (CPI.equals(agent.getPlatform()) && !ignoreUpdateOfUrlByPublicApiUrl && StringUtils.isNotEmpty(agent.getDeserializedAdditionalData().getPublicApiUrl())) {
            updateUrlInConnectionProperties(agent.getDeserializedAdditionalData().getPublicApiUrl(), requestContext);
        }
    }

    /**
     * Changes only protocol, host and port on the context's existing connection properties.
     * Everything else on them stays as it was.
     */
    private void updateUrlInConnectionProperties(String url, RequestContext requestContext) {
        try {
            URI uri = new URI(url);

            ConnectionProperties connectionProperties = requestContext.getConnectionProperties();

            connectionProperties.setProtocol(uri.getScheme());
            connectionProperties.setHost(uri.getHost());

            // URI.getPort returns -1 when the URL has no port. With scheme https this becomes 443
            // and with any other scheme 80, while an explicit port such as 8080 is kept as "8080".
            int port = uri.getPort();
            if (port == -1) {
                if ("https".equals(uri.getScheme())) {
                    port = 443;
                } else {
                    port = 80;
                }
            }

            connectionProperties.setPort(Integer.toString(port));
        } catch (URISyntaxException ex) {
            throw new ApplicationException(
                String.format("Can't parse url argument: %s", ExceptionUtils.getMessage(ex))
            );
        }
    }

}
