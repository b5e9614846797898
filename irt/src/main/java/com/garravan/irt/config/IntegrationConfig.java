/*
 * Wires the SOAP clients for the recording, stored-message, directory-utils, transferring, alert
 * and adapter-message-monitor services, and loads five directory-object templates from classpath
 * XML. Each client gets a BasicAuthWebServiceTemplateFactory built from a shared Axiom message
 * factory, a JAXB marshaller bound to that service's packages, the SSL socket factory passed in by
 * the container, the on-premise HttpClientsFactory and the SOAP-action flag. Calls between @Bean
 * methods go through Spring's configuration proxy, so they return the container's singletons
 * rather than new objects. As a result, the recording and stored-message clients share one
 * template factory, and all five template factories share one message factory.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessComponentReadOut;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelReadOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReadOut;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.supporttool.AlertRetrieveClient;
import com.garravan.irt.pro.integration.transferring.IrtTransferringOldServiceClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;

@Configuration
public class IntegrationConfig {

    private static final Logger log = LoggerFactory.getLogger(IntegrationConfig.class);

    /**
     * Each Resource names an XML document on the classpath that one template bean below reads
     * once, at bean creation, keeping only the first object it holds.
     */
    @Value("classpath:xi-channel-config/ico.xml")
    private Resource xiICOXml;

    @Value("classpath:xi-channel-config/component.xml")
    private Resource xiComponentXml;

    @Value("classpath:xi-channel-config/sender-channel.xml")
    private Resource xiSenderChannelXml;

    @Value("classpath:xi-channel-config/receiver-channel.xml")
    private Resource xiReceiverChannelXml;

    /**
     * Unlike the four resources above, this one is read from the garravan-be-channel-config
     * folder, but it is parsed exactly like the xi receiver channel.
     */
    @Value("classpath:garravan-be-channel-config/receiver-channel.xml")
    private Resource beReceiverChannelXml;

    /**
     * Defaults to false when the property is absent, and it is passed unchanged to all five
     * template factories, so this one setting governs every SOAP client built here.
     */
    @Value("${irt.config.soap-client.remove-soap-action-header-from-requests-to-pi-system:false}")
    private boolean removeSoapActionHeader;

    /**
     * Used by all five template factories and also handed directly to AdapterMessageMonitorClient.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * The qualifier picks the HttpClientsFactory bean by the name
     * httpClientsFactoryForOnPremiseIntegration instead of by type alone.
     */
    public IntegrationConfig(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * This single instance reaches every template factory below through the proxied
     * webServiceMessageFactory() call.
     */
    @Bean(name = "IRTProdMessageFactory")
    public WebServiceMessageFactory webServiceMessageFactory() {
        return new AxiomSoapMessageFactory();
    }

    @Bean(name = "IRTProdMarshaller")
    public Jaxb2Marshaller irtProdMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        // A JAXB context path must be a package holding an ObjectFactory or jaxb.index, and the
        // recording and stored-message clients both rely on this one package because they share
        // this marshaller.
        marshaller.setContextPaths("com.garravan.irt.pro.integration.recording.ws");
        return marshaller;
    }

    @Bean(name = "IRTProdDirectoryUtilsMarshaller")
    public Jaxb2Marshaller irtProdDirectoryUtilsMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.integration.directoryutils.ws");
        return marshaller;
    }

    @Bean(name = "IrtTransferringOldServiceMarshaller")
    public Jaxb2Marshaller irtTransferringOldService() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.integration.transferring.ws");
        return marshaller;
    }

    @Bean(name = "AlertRetrieveMarshaller")
    public Jaxb2Marshaller alertRetrieveMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.integration.supporttool.alerting");
        return marshaller;
    }

    @Bean(name = "AdapterMessageMonitorMarshaller")
    public Jaxb2Marshaller adapterMessageMonitorMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        // All seven packages are joined into one JAXBContext, so a message that nests types from
        // several of them can be marshalled or unmarshalled in one pass.
        marshaller.setContextPaths(
            "com.garravan.irt.pro.adaptermessagemonitor.ws",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.data",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.esiextdata",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.esiextserver",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.exception",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.lang"
        );
        return marshaller;
    }

    @Bean(name = "IRTProdWSTemplateFactory")
    @Autowired
    public BasicAuthWebServiceTemplateFactory basicAuthWebServiceTemplateFactory(SSLConnectionSocketFactory sslSocketFactory) {
        // The SSL factory arrives as a method argument from the container, while the message
        // factory and marshaller calls return their existing singleton beans.
        return new BasicAuthWebServiceTemplateFactory(webServiceMessageFactory(), irtProdMarshaller(), sslSocketFactory, httpClientsFactory, removeSoapActionHeader);
    }

    @Bean(name = "IRTProdDirectoryUtilsWSTemplateFactory")
    @Autowired
    public BasicAuthWebServiceTemplateFactory irtProdDirectoryUtilsWebServiceTemplateFactory(SSLConnectionSocketFactory sslSocketFactory) {
        return new BasicAuthWebServiceTemplateFactory(webServiceMessageFactory(), irtProdDirectoryUtilsMarshaller(), sslSocketFactory, httpClientsFactory, removeSoapActionHeader);
    }

    @Bean(name = "IrtTransferringOldServiceTemplateFactory")
    @Autowired
    public BasicAuthWebServiceTemplateFactory irtTransferringOldServiceTemplateFactory(SSLConnectionSocketFactory sslSocketFactory) {
        return new BasicAuthWebServiceTemplateFactory(webServiceMessageFactory(), irtTransferringOldService(), sslSocketFactory, httpClientsFactory, removeSoapActionHeader);
    }

    @Bean(name = "AlertRetrieveTemplateFactory")
    @Autowired
    public BasicAuthWebServiceTemplateFactory alertRetrieveTemplateFactory(SSLConnectionSocketFactory sslSocketFactory) {
        return new BasicAuthWebServiceTemplateFactory(webServiceMessageFactory(), alertRetrieveMarshaller(), sslSocketFactory, httpClientsFactory, removeSoapActionHeader);
    }

    @Bean(name = "AdapterMessageMonitorWSTemplateFactory")
    @Autowired
    public BasicAuthWebServiceTemplateFactory basicAuthAdapterMessageMonitorWebServiceTemplateFactory(SSLConnectionSocketFactory sslSocketFactory) {
        return new BasicAuthWebServiceTemplateFactory(webServiceMessageFactory(), adapterMessageMonitorMarshaller(), sslSocketFactory, httpClientsFactory, removeSoapActionHeader);
    }

    @Bean
    @Autowired
    public RecordingClient recordingClient(SSLConnectionSocketFactory sslSocketFactory) {
        // Through the proxy, this call yields the same IRTProdWSTemplateFactory singleton that
        // storedMessageClient uses, so both clients are bound to the recording.ws marshaller.
        return new RecordingClient(basicAuthWebServiceTemplateFactory(sslSocketFactory));
    }

    @Bean
    @Autowired
    public StoredMessageClient storedMessageClient(SSLConnectionSocketFactory sslSocketFactory) {
        return new StoredMessageClient(basicAuthWebServiceTemplateFactory(sslSocketFactory));
    }

    @Bean
    @Autowired
    public DirectoryUtilsClient directoryUtilsClient(SSLConnectionSocketFactory sslSocketFactory) {
        return new DirectoryUtilsClient(irtProdDirectoryUtilsWebServiceTemplateFactory(sslSocketFactory));
    }

    @Bean
    @Autowired
    public IrtTransferringOldServiceClient irtTransferringOldServiceClient(SSLConnectionSocketFactory sslSocketFactory) {
        return new IrtTransferringOldServiceClient(irtTransferringOldServiceTemplateFactory(sslSocketFactory));
    }

    @Bean
    @Autowired
    public AlertRetrieveClient alertRetrieveClient(SSLConnectionSocketFactory sslSocketFactory) {
        return new AlertRetrieveClient(alertRetrieveTemplateFactory(sslSocketFactory));
    }

    @Bean
    @Autowired
    public AdapterMessageMonitorClient adapterMessageMonitorClientClient(
        SSLConnectionSocketFactory sslSocketFactory,
        @Value("${irt.testing.pro.disable-correlation-id-lookup:false}") boolean disableCorrelationIdLookup
    ) {
        // Besides its template factory, this client takes the on-premise HttpClientsFactory
        // directly, along with the correlation-id flag, which defaults to false when
        // irt.testing.pro.disable-correlation-id-lookup is unset.
        return new AdapterMessageMonitorClient(
            basicAuthAdapterMessageMonitorWebServiceTemplateFactory(sslSocketFactory),
            httpClientsFactory,
            disableCorrelationIdLookup
        );
    }

    @Bean(name = "xiICOTemplate")
    @Autowired
    public IntegratedConfiguration xiICOTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        // try-with-resources closes the classpath stream whether unmarshalling succeeds or throws.
        try (InputStream in = xiICOXml.getInputStream()) {
            // unmarshal returns a JAXBElement that wraps the read-out root, and the first
            // IntegratedConfiguration in its list becomes the template. An empty list therefore
            // throws IndexOutOfBoundsException, which is not caught below.
            return ((IntegratedConfigurationReadOut) ((JAXBElement) integrationDirectoryMarshaller.unmarshal(new StreamSource(in))).getValue())
                    .getIntegratedConfiguration()
                    .get(0);
        } catch (IOException ex) {
            // Only an IOException from opening or reading the stream lands here; the method then
            // returns null instead of rethrowing, while any unmarshalling exception propagates.
            log.error("Error occurred while xi ICO template initializing", ex);
            return null;
        }
    }

    @Bean(name = "xiComponentTemplate")
    @Autowired
    public BusinessComponent xiComponentTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try (InputStream in = xiComponentXml.getInputStream()) {
            // This uses the same unwrap as the ICO template, keeping the first BusinessComponent
            // of the read-out, and an empty list throws in the same way.
            return ((BusinessComponentReadOut) ((JAXBElement) integrationDirectoryMarshaller.unmarshal(new StreamSource(in))).getValue())
                    .getBusinessComponent()
                    .get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi component template initializing", ex);
            return null;
        }
    }

    @Bean(name = "xiSenderChannelTemplate")
    @Autowired
    public CommunicationChannel xiSenderChannelTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try (InputStream in = xiSenderChannelXml.getInputStream()) {
            // The sender and both receiver channel templates share the CommunicationChannelReadOut
            // shape and differ only in the Resource they read.
            return ((CommunicationChannelReadOut) ((JAXBElement) integrationDirectoryMarshaller.unmarshal(new StreamSource(in))).getValue())
                    .getCommunicationChannel()
                    .get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi sender channel template initializing", ex);
            return null;
        }
    }

    @Bean(name = "xiReceiverChannelTemplate")
    @Autowired
    public CommunicationChannel xiReceiverChannelTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try (InputStream in = xiReceiverChannelXml.getInputStream()) {
            return ((CommunicationChannelReadOut) ((JAXBElement) integrationDirectoryMarshaller.unmarshal(new StreamSource(in))).getValue())
                    .getCommunicationChannel()
                    .get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi receiver channel template initializing", ex);
            return null;
        }
    }

    @Bean(name = "beReceiverChannelTemplate")
    @Autowired
    public CommunicationChannel beReceiverChannelTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try (InputStream in = beReceiverChannelXml.getInputStream()) {
            // The same logic as xiReceiverChannelTemplate, applied to beReceiverChannelXml.
            return ((CommunicationChannelReadOut) ((JAXBElement) integrationDirectoryMarshaller.unmarshal(new StreamSource(in))).getValue())
                    .getCommunicationChannel()
                    .get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi receiver channel template initializing", ex);
            return null;
        }
    }
}
