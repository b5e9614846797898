/*
 * Registers one Spring bean: a SapApiHubClient built on the HttpClientsFactory bean named
 * httpClientsFactoryForCloudIntegration.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.sapapihub.client.SapApiHubClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApiHubConfig {

    private static final Logger log = LoggerFactory.getLogger(ApiHubConfig.class);

    /**
     * The qualifier ties this client to that named factory, so its HTTP setup matches the other
     * clients wired the same way.
     */
    @Bean
    public SapApiHubClient sapApiHubClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new SapApiHubClient(httpClientsFactory);
    }
}
