/*
 * Registers five Spring beans: clients for company profiles, trading partners, agreements,
 * agreement templates and message implementation guidelines. Each is built directly on the
 * HttpClientsFactory bean named httpClientsFactoryForCloudIntegration, so all of them share its
 * HTTP client setup.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.client.agreement.AgreementClient;
import com.garravan.integration.tpm.client.agreement.AgreementTemplateClient;
import com.garravan.integration.tpm.client.company.CompanyProfileClient;
import com.garravan.integration.tpm.client.mig.MessageImplementationGuidelinesClient;
import com.garravan.integration.tpm.client.trading.TradingPartnerClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CloudTpmConfig {

    /**
     * The qualifier is repeated on every method because each method resolves the factory on its
     * own; dropping it from one would leave that parameter to be matched by type.
     */
    @Bean
    public CompanyProfileClient companyProfileClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CompanyProfileClient(httpClientsFactory);
    }

    @Bean
    public TradingPartnerClient tradingPartnerClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new TradingPartnerClient(httpClientsFactory);
    }

    /**
     * The agreement and agreement template clients are separate beans, so each can be injected on
     * its own.
     */
    @Bean
    public AgreementClient agreementClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new AgreementClient(httpClientsFactory);
    }

    @Bean
    public AgreementTemplateClient agreementTemplateClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new AgreementTemplateClient(httpClientsFactory);
    }

    /**
     * Built like the others; none of these beans depends on another.
     */
    @Bean
    public MessageImplementationGuidelinesClient messageImplementationGuidelinesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new MessageImplementationGuidelinesClient(httpClientsFactory);
    }
}
