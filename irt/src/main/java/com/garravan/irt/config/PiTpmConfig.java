/*
 * Wires the six PiTpm SOAP clients: agreement, certificate profile, code list, functional profile,
 * partner and template. All six share one BasicAuthWebServiceTemplateFactory, built from an Axiom
 * message factory, a JAXB marshaller for the tpm.dto package, and the SSL socket factory,
 * on-premise HttpClientsFactory and SOAP-action flag received through the constructor. Every
 * client also gets its own new SpringWebServiceExtractor. Because calls between @Bean methods pass
 * through Spring's configuration proxy, the repeated basicAuthWebServiceTemplateFactory() calls
 * all return the single TpmWSTemplateFactory bean.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.integration.tpm.PiTpmAgreementPiTpmClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCertificateProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCodelistClient;
import com.garravan.irt.pro.integration.tpm.PiTpmFunctionalProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmPartnerClient;
import com.garravan.irt.pro.integration.tpm.PiTpmTemplateClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;

@Configuration
public class PiTpmConfig {

    private static final Logger log = LoggerFactory.getLogger(PiTpmConfig.class);

    private final SSLConnectionSocketFactory sslSocketFactory;
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Reads the same property, with the same false default, as IntegrationConfig, so one setting
     * controls the SOAP-action header for both groups of clients.
     */
    private final boolean removeSoapActionHeader;

    public PiTpmConfig(
            SSLConnectionSocketFactory sslSocketFactory,
            @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
            @Value("${irt.config.soap-client.remove-soap-action-header-from-requests-to-pi-system:false}") boolean removeSoapActionHeader
    ) {
        this.sslSocketFactory = sslSocketFactory;
        this.httpClientsFactory = httpClientsFactory;
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    @Bean(name = "TpmMessageFactory")
    public WebServiceMessageFactory webServiceMessageFactory() {
        return new AxiomSoapMessageFactory();
    }

    @Bean(name = "TpmMarshaller")
    public Jaxb2Marshaller marshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        // Only the tpm.dto package is in this context, so every payload exchanged by the six
        // clients must be a type from that package.
        marshaller.setContextPaths("com.garravan.irt.pro.integration.tpm.dto");
        return marshaller;
    }

    @Bean(name = "TpmWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory basicAuthWebServiceTemplateFactory() {
        // Any exception from the constructor is rethrown wrapped in a RuntimeException, which
        // fails creation of this bean and of every client that depends on it.
        try {
            return new BasicAuthWebServiceTemplateFactory(webServiceMessageFactory(), marshaller(), sslSocketFactory, httpClientsFactory, removeSoapActionHeader);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Bean
    public PiTpmAgreementPiTpmClient piTpmAgreementPiTpmClient() {
        // The extractor is new for each client, while the template factory is the shared singleton
        // returned through the proxy.
        return new PiTpmAgreementPiTpmClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmCertificateProfileClient certificateProfileClient() {
        return new PiTpmCertificateProfileClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmCodelistClient codelistClient() {
        return new PiTpmCodelistClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmFunctionalProfileClient functionalProfileClient() {
        return new PiTpmFunctionalProfileClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmPartnerClient partnerClient() {
        return new PiTpmPartnerClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmTemplateClient templateClient() {
        return new PiTpmTemplateClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

}
