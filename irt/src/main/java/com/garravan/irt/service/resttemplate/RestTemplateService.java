/*
 * Clears cached per-agent HTTP client state. One method removes RestTemplateWrapperHolder entries,
 * both the interceptor singletons and the plain wrappers, under four keys derived from the agent
 * id. The other removes CSRF tokens from a holder that belongs to this service. Both methods read
 * agent.getId() at once, so a null agent throws a NullPointerException.
 */
package com.garravan.irt.service.resttemplate;

import com.garravan.integration.common.client.CsrfTokenHolder;
import com.garravan.integration.common.client.RestTemplateWrapperHolder;
import com.garravan.irt.common.integration.RequestContextCreationUtils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.MessageSendingUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RestTemplateService {

    private static final Logger log = LoggerFactory.getLogger(RestTemplateService.class);

    /**
     * Each service instance creates its own holder, so deleteCsrfTokens only affects tokens stored
     * in this holder object.
     */
    private final CsrfTokenHolder csrfTokenHolder = new CsrfTokenHolder();

    /**
     * Covers four keys: the OAuth key, the basic-auth key, the bare agent id and the web-API key
     * built with the integration suite URL. The interceptor singletons for all four are removed
     * first, then the plain wrappers for the same four.
     */
    public void deleteRestTemplateWrappersWithAuthInterceptor(Agent agent) {
        String keyForOauth = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId());
        String keyForBasic = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId());
        String keyForCpiWebApiWithIntegrationSuiteUrl = RequestContextCreationUtils.buildKeyForWebApiRequestsWithIntegrationSuiteUrl(agent.getId());
        RestTemplateWrapperHolder.deleteRestTemplateWrapperSingletonWithInterceptors(keyForOauth);
        RestTemplateWrapperHolder.deleteRestTemplateWrapperSingletonWithInterceptors(keyForBasic);
        // The bare agent id is itself one of the cache keys, next to the derived ones.
        RestTemplateWrapperHolder.deleteRestTemplateWrapperSingletonWithInterceptors(agent.getId());
        RestTemplateWrapperHolder.deleteRestTemplateWrapperSingletonWithInterceptors(keyForCpiWebApiWithIntegrationSuiteUrl);

        // Plain wrappers are stored apart from the interceptor singletons, so both deletion passes
        // are needed to drop everything cached for the agent.
        RestTemplateWrapperHolder.deleteRestTemplateWrapper(keyForOauth);
        RestTemplateWrapperHolder.deleteRestTemplateWrapper(keyForBasic);
        RestTemplateWrapperHolder.deleteRestTemplateWrapper(agent.getId());
        RestTemplateWrapperHolder.deleteRestTemplateWrapper(keyForCpiWebApiWithIntegrationSuiteUrl);
    }

    /**
     * Removes tokens under the OAuth key, the basic-auth key and the bare agent id; the web-API
     * key used in the method above is not part of this set.
     */
    public void deleteCsrfTokens(Agent agent) {
        csrfTokenHolder.deleteCsrfToken(MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId()));
        csrfTokenHolder.deleteCsrfToken(MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId()));
        csrfTokenHolder.deleteCsrfToken(agent.getId());
    }
}
