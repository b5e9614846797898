package com.garravan.irt.pro.adaptermessagemonitor.config;

import com.garravan.irt.config.IntegrationConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * Brings in the clients of the PI/PO web service APIs (the adapter message monitoring client among
 * them) for the modules that call those APIs, and the marshaller by which adapter framework
 * entries are stored as XML.
 */
@Configuration
@Import({IntegrationConfig.class})
public class ProApiConfig {

    @Bean("adapterFrameworkDataMarshaller")
    public Jaxb2Marshaller adapterFrameworkDataMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths(
            "com.garravan.irt.pro.adaptermessagemonitor.ws",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.data",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.lang"
        );
        return marshaller;
    }
}
