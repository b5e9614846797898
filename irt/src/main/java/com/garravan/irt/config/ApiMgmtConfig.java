/*
 * Registers two API management clients, ApiProxyObjectClient and KeyMapEntriesClient, as Spring
 * beans, each built on the HttpClientsFactory bean named httpClientsFactoryForCloudIntegration.
 */
package com.garravan.irt.config;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.factory.HttpClientsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApiMgmtConfig {

    private static final Logger log = LoggerFactory.getLogger(ApiMgmtConfig.class);

    /**
     * Singleton scope by default, so every injection point receives this one instance.
     */
    @Bean
    public ApiProxyObjectClient apiProxyObjectClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new ApiProxyObjectClient(httpClientsFactory);
    }

    /**
     * Built apart from the proxy client; the two beans share only the injected factory.
     */
    @Bean
    public KeyMapEntriesClient keyMapEntriesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new KeyMapEntriesClient(httpClientsFactory);
    }
}
