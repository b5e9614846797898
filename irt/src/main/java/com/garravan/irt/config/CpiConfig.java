/*
 * Provides HTTP client beans from the cpi client package and publishes the SSO URL setting as a
 * JVM system property. The constructor stores the configured URL and the HttpClientsFactory named
 * httpClientsFactoryForCloudIntegration. After construction, init copies the URL into the system
 * properties. Each bean method then builds one client on that same stored factory. Every client
 * carries @HcpIntegrationClient, and two are also marked deprecated.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.ArtifactResourcesClient;
import com.garravan.integration.cpi.client.ConfigurationsClient;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiMessageMappingResourcesClient;
import com.garravan.integration.cpi.client.CpiRestAndSoapApiClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.HttpComponentMessageSender;
import com.garravan.integration.cpi.client.IDocComponentMessageSender;
import com.garravan.integration.cpi.client.IFlowResourcesClient;
import com.garravan.integration.cpi.client.InfrastructureClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.OperationsClient;
import com.garravan.integration.cpi.client.ScriptCollectionResourcesClient;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.client.SoapComponentMessageSender;
import com.garravan.irt.config.stereotype.HcpIntegrationClient;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CpiConfig {

    private static final Logger log = LoggerFactory.getLogger(CpiConfig.class);

    /**
     * Kept only so that init can publish it; when irt.sso-url is not set, it falls back to a
     * built-in authorization URL.
     */
    private final String ssoUrl;
    /**
     * Shared by every client bean below; all of them are created on this one factory.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * Constructor injection means both values are fixed before any bean method here runs.
     */
    public CpiConfig(@Value("${irt.sso-url:https://accounts.sap.com/oauth2/authorize}")
                     String ssoUrl,
                     @Qualifier("httpClientsFactoryForCloudIntegration")
                     HttpClientsFactory httpClientsFactory) {
        this.ssoUrl = ssoUrl;
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Runs once after construction and before the configuration bean is used. Code that reads the
     * system property after that point sees the resolved value; code that read it earlier saw
     * whatever was set before.
     */
    @PostConstruct
    public void init() {
        // Replaces any irt.sso-url system property already present with the value Spring resolved.
        // Spring also reads system properties, so a value passed that way normally is what gets
        // resolved.
        System.setProperty("irt.sso-url", ssoUrl);
    }

    @Bean
    @HcpIntegrationClient
    public CpiIntegrationDocumentClient cpiIntegrationDocumentClient() {
        return new CpiIntegrationDocumentClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public CpiRuntimeArtifactClient cpiRuntimeArtifactClient() {
        return new CpiRuntimeArtifactClient(httpClientsFactory);
    }

    /**
     * Each call builds a new client, but Spring's configuration proxy returns the one singleton
     * when a bean method is called again.
     */
    @Bean
    @HcpIntegrationClient
    public CpiIntegrationFlowClient cpiIntegrationFlowClient() {
        return new CpiIntegrationFlowClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public CpiValueMappingClient cpiValueMappingClient() {
        return new CpiValueMappingClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public CpiScriptCollectionClient cpiScriptCollectionClient() {
        return new CpiScriptCollectionClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public CpiMessageMappingClient cpiMessageMappingClient() {
        return new CpiMessageMappingClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public CpiFunctionLibrariesClient cpiFunctionLibrariesClient() {
        return new CpiFunctionLibrariesClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public ArtifactResourcesClient artifactResourcesClient() {
        return new ArtifactResourcesClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public IFlowResourcesClient iFlowResourcesClient() {
        return new IFlowResourcesClient(httpClientsFactory);
    }

    @Bean
    @Deprecated
    @HcpIntegrationClient
    public ScriptCollectionResourcesClient scriptCollectionResourcesClient() {
        return new ScriptCollectionResourcesClient(httpClientsFactory);
    }

    /**
     * As above, deprecated yet still a live bean.
     */
    @Bean
    @Deprecated
    @HcpIntegrationClient
    public CpiMessageMappingResourcesClient cpiMessageMappingResourcesClient() {
        return new CpiMessageMappingResourcesClient(httpClientsFactory);
    }

    /**
     * The integration content and package clients are separate beans that share only the factory.
     */
    @Bean
    @HcpIntegrationClient
    public IntegrationContentClient integrationContentClient() {
        return new IntegrationContentClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public IntegrationPackageClient integrationPackageClient() {
        return new IntegrationPackageClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public MessageProcessingLogClient messageProcessingLogClient() {
        return new MessageProcessingLogClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public CpiRestAndSoapApiClient cpiRestAndSoapApiClient() {
        return new CpiRestAndSoapApiClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public OperationsClient operationsClient() {
        return new OperationsClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public SecurityContentClient securityContentClient() {
        return new SecurityContentClient(httpClientsFactory);
    }

    /**
     * The three message senders, for HTTP, SOAP and IDoc components, are separate beans built the
     * same way, so each can be injected by its own type.
     */
    @Bean
    @HcpIntegrationClient
    public HttpComponentMessageSender httpComponentMessageSender() {
        return new HttpComponentMessageSender(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public SoapComponentMessageSender soapComponentMessageSender() {
        return new SoapComponentMessageSender(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public IDocComponentMessageSender iDocComponentMessageSender() {
        return new IDocComponentMessageSender(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public DataStoreEntriesClient dataStoreEntriesClient() {
        return new DataStoreEntriesClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public InfrastructureClient infrastructureClient() {
        return new InfrastructureClient(httpClientsFactory);
    }

    /**
     * The package custom tags client and the custom tags configuration client are distinct types,
     * so injecting one never yields the other.
     */
    @Bean
    @HcpIntegrationClient
    public IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient() {
        return new IntegrationPackageCustomTagsClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public CustomTagsConfigurationClient customTagsConfigurationClient() {
        return new CustomTagsConfigurationClient(httpClientsFactory);
    }

    @Bean
    @HcpIntegrationClient
    public ConfigurationsClient configurationsClient() {
        return new ConfigurationsClient(httpClientsFactory);
    }
}
