/*
 * Builds the SOAP and HTTP clients that read an integration directory and related endpoints. One
 * AXIOM SOAP message factory, one marshaller and one default-context SSL socket factory feed a
 * single BasicAuthWebServiceTemplateFactory. The twelve directory clients each receive that
 * template factory and their own new SpringWebServiceExtractor instances; the remaining four take
 * the SSL socket factory, and some also take the injected HttpClientsFactory, directly. Two
 * property values, a DOM parsing size limit and a flag for removing the SOAP action header, arrive
 * through the constructor. Constructor exceptions in several methods are rethrown as
 * RuntimeException, so Spring reports the bean as failed to create.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.IntegrationFlowClient;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.ReceiverDeterminationClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.impl.BusinessComponentClientImpl;
import com.garravan.integration.directory.impl.BusinessSystemClientImpl;
import com.garravan.integration.directory.impl.ChangeListClientImpl;
import com.garravan.integration.directory.impl.CommunicationChannelClientImpl;
import com.garravan.integration.directory.impl.CommunicationPartyClientImpl;
import com.garravan.integration.directory.impl.ConfigurationScenarioClientImpl;
import com.garravan.integration.directory.impl.IntegratedConfiguration750ClientImpl;
import com.garravan.integration.directory.impl.IntegratedConfigurationClientImpl;
import com.garravan.integration.directory.impl.IntegrationFlowClientImpl;
import com.garravan.integration.directory.impl.InterfaceDeterminationClientImpl;
import com.garravan.integration.directory.impl.ReceiverAgreementClientImpl;
import com.garravan.integration.directory.impl.ReceiverDeterminationClientImpl;
import com.garravan.integration.directory.impl.SenderAgreementClientImpl;
import com.garravan.irt.pro.WsdlClient;
import com.garravan.irt.pro.messagestatistics.MessageStatisticsQueryClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.IntegrationDirectoryWsMarshaller;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;

@Configuration
public class DirectoryConfig {

    /**
     * Used only in two catch blocks to record a bean-creation failure before it is rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(DirectoryConfig.class);

    /**
     * Falls back to 1024 when the property is absent and is passed unchanged to
     * ProSimpleQueryClient, its only reader here.
     */
    private final Integer maxSimpleQueryResponseSizeForDomParsing;
    /**
     * The qualifier binds this to the bean named httpClientsFactoryForOnPremiseIntegration. It is
     * shared by the template factory and every client below that opens its own HTTP connections.
     */
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Defaults to false and is read only when building the template factory.
     */
    private final boolean removeSoapActionHeader;

    public DirectoryConfig(
        @Value("${irt.synchronization.max-simplequery-response-size-for-dom-parsing:1024}") Integer maxSimpleQueryResponseSizeForDomParsing,
        @Value("${irt.config.soap-client.remove-soap-action-header-from-requests-to-pi-system:false}") boolean removeSoapActionHeader,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        this.maxSimpleQueryResponseSizeForDomParsing = maxSimpleQueryResponseSizeForDomParsing;
        this.httpClientsFactory = httpClientsFactory;
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    @Bean(name = "IntegrationDirectoryMessageFactory")
    public WebServiceMessageFactory webServiceMessageFactory() {
        return new AxiomSoapMessageFactory();
    }

    @Bean(name = "IntegrationDirectoryMarshaller")
    public IntegrationDirectoryWsMarshaller marshaller() {
        return new IntegrationDirectoryWsMarshaller();
    }

    /**
     * Created once and shared by all twelve SOAP directory clients. The three nested method calls
     * return container singletons, not fresh objects. Any exception from the constructor is
     * logged, then wrapped in RuntimeException.
     */
    @Bean(name = "IntegrationDirectoryWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory basicAuthWebServiceTemplateFactory() {
        try {
            return new BasicAuthWebServiceTemplateFactory(
                webServiceMessageFactory(),
                marshaller(),
                sslSocketFactory(),
                httpClientsFactory,
                removeSoapActionHeader
            );
        } catch (Exception ex) {
            log.error("Error occurred while creating IntegrationDirectoryWSTemplateFactory bean.", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * SSLContexts.createDefault() uses the JVM's default key and trust material, so remote servers
     * must present certificates the default trust store accepts. The same instance is handed to
     * every client that takes it.
     */
    @Bean
    public SSLConnectionSocketFactory sslSocketFactory() {
        return new SSLConnectionSocketFactory(SSLContexts.createDefault());
    }

    /**
     * The extractors are created here, not taken from the container, so each client holds its own.
     * The arguments are positional, so the order must match the constructor.
     */
    @Bean
    public ChangeListClient changeListClient() {
        return new ChangeListClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * Besides the shared template factory, this client gets the SSL factory and
     * HttpClientsFactory, so it can also open its own HTTP connections. A constructor failure is
     * logged and wrapped.
     */
    @Bean
    public CommunicationChannelClient communicationChannelClient() {
        try {
            return new CommunicationChannelClientImpl(
                new SpringWebServiceExtractor(),
                new SpringWebServiceExtractor(),
                new SpringWebServiceExtractor(),
                new SpringWebServiceExtractor(),
                basicAuthWebServiceTemplateFactory(),
                sslSocketFactory(),
                httpClientsFactory
            );
        } catch (Exception ex) {
            log.error("Error occurred while creating CommunicationChannelClient bean.", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same shape as the other directory clients: four private extractors plus the shared template
     * factory.
     */
    @Bean
    public IntegratedConfigurationClient integratedConfigurationClient() {
        return new IntegratedConfigurationClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * Takes three extractors and, like the communication channel client, the SSL factory and
     * HttpClientsFactory for its own HTTP calls. No try block surrounds the constructor, so only
     * unchecked exceptions can escape it.
     */
    @Bean
    public IntegratedConfiguration750Client integratedConfiguration750Client() {
        return new IntegratedConfiguration750ClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory(),
            sslSocketFactory(),
            httpClientsFactory
        );
    }

    /**
     * Three extractors and the shared template factory. The next bean follows the same pattern.
     */
    @Bean
    public ReceiverDeterminationClient receiverDeterminationClient() {
        return new ReceiverDeterminationClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public InterfaceDeterminationClient interfaceDeterminationClient() {
        return new InterfaceDeterminationClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * This and the four following clients each take four extractors and the shared template
     * factory.
     */
    @Bean
    public BusinessComponentClient businessComponentClient() {
        return new BusinessComponentClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public BusinessSystemClient businessSystemClient() {
        return new BusinessSystemClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public CommunicationPartyClient communicationPartyClient() {
        return new CommunicationPartyClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public SenderAgreementClient senderAgreementClient() {
        return new SenderAgreementClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public ReceiverAgreementClient receiverAgreementClient() {
        return new ReceiverAgreementClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public ConfigurationScenarioClient configurationScenarioClient() {
        return new ConfigurationScenarioClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * Uses only the SSL socket factory and neither the template factory nor HttpClientsFactory.
     * Failures are wrapped with a message but, unlike the two logged cases, not written to the
     * log.
     */
    @Bean
    public IntegrationFlowClient integrationFlowClient() {
        try {
            return new IntegrationFlowClientImpl(
                sslSocketFactory()
            );
        } catch (Exception ex) {
            throw new RuntimeException("Error occurred while creating integration flow client", ex);
        }
    }

    /**
     * The only consumer of the DOM parsing size property. Its HTTP access goes through
     * HttpClientsFactory and the shared SSL factory.
     */
    @Bean
    public ProSimpleQueryClient proSimpleQueryClient() {
        try {
            return new ProSimpleQueryClient(
                httpClientsFactory,
                sslSocketFactory(),
                maxSimpleQueryResponseSizeForDomParsing
            );
        } catch (Exception ex) {
            throw new RuntimeException("Error occurred while creating integration directory client", ex);
        }
    }

    /**
     * No try block surrounds the constructor, so only unchecked exceptions can escape it, and they
     * propagate unwrapped.
     */
    @Bean
    public WsdlClient wsdlClient() {
        return new WsdlClient(
            httpClientsFactory,
            sslSocketFactory()
        );
    }

    /**
     * The bean name comes from the method name, messageOverviewQueryClient, even though the type
     * is MessageStatisticsQueryClient. Anything looking it up by name must use that method name.
     */
    @Bean
    public MessageStatisticsQueryClient messageOverviewQueryClient() {
        try {
            return new MessageStatisticsQueryClient(
                httpClientsFactory,
                sslSocketFactory()
            );
        } catch (Exception e) {
            throw new RuntimeException("Error occurred while creating message overview query client", e);
        }
    }

}
