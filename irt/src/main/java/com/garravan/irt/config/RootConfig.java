/*
 * Defines application-wide beans: multipart upload handling, a production-only supplier of the web
 * application id, and two HTTP client factories, one for on-premise and one for cloud integration,
 * both built from the same connection properties. Loading the class also sets the JVM-wide default
 * XSLT transformer factory and enables asynchronous method execution for the context.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.service.LicensePersistenceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.multipart.support.MultipartFilter;

@Configuration
@EnableAsync
public class RootConfig {

    private static final Logger log = LoggerFactory.getLogger(RootConfig.class);

    static {
        // Use the JDK built-in Xalan XSLTC implementation as the default TransformerFactory
        System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    }

    /**
     * Creates a new instance of CommonsMultipartResolver with the default maximal upload size
     *
     * @return the multipart resolver
     */
    @Bean
    public MultipartResolver multipartResolver() {
        return new CommonsMultipartResolver();
    }


    @Bean
    public MultipartFilter multipartFilter() {
        // MultipartFilter parses multipart requests before they reach the servlet, fetching the
        // resolver by bean name from the root web application context.
        MultipartFilter multipartFilter = new MultipartFilter();
        // This name must match the multipartResolver bean method above; if either is renamed, the
        // filter no longer finds this resolver.
        multipartFilter.setMultipartResolverBeanName("multipartResolver");
        return multipartFilter;
    }

    /**
     * Bean populating an application ID from the stored product license.
     * This bean will be active only for production environment (activated with spring profile production: "-Dspring.profiles.active=production")
     *
     * @param licensePersistenceService automatically injected licensePersistenceService to fetch the product license.
     * @return a WebApplicationIdSupplier instance
     */
    @Bean("webApplicationIdSupplier")
    @Profile("production")
    @Autowired
    public WebApplicationIdSupplier productionWebAppIdSupplier(LicensePersistenceService licensePersistenceService) {
        // The lambda reads the product license on every call, for the given organization and batch
        // mode, so the id follows the stored license at that moment rather than at startup.
        return (organizationId, batchMode) -> licensePersistenceService.getProductLicense(organizationId, batchMode).getWebApplicationId();
    }

    /**
     * When the properties are absent, proxy use is on, all three timeouts are 300000, and the
     * location id and key are empty strings.
     */
    @Bean("httpClientsFactoryForOnPremiseIntegration")
    public HttpClientsFactory httpClientsFactoryForOnPremiseIntegration(
                                                                        @Value("${irt.use-proxy-for-connections:true}") boolean useProxyForConnections,
                                                                        @Value("${irt.config.http-client.connection-request-timeout:300000}") int connectionRequestTimeout,
                                                                        @Value("${irt.config.http-client.connect-timeout:300000}") int connectTimeout,
                                                                        @Value("${irt.config.http-client.socket-timeout:300000}") int socketTimeout,
                                                                        @Value("${irt.cloud-connector.locationId:}") String locationId,
                                                                        @Value("${irt.config.sap-air-key:}") String sapAirKey
    ) {
        // Only whether the key is set is logged, never its value; the empty default counts as not
        // set.
        log.info("irt.config.sap-air-key: {}", sapAirKey == null || sapAirKey.isEmpty() ? "not set" : "set");
        return HttpClientsFactory.getForOnPremiseIntegration(useProxyForConnections, connectionRequestTimeout, connectTimeout, socketTimeout, locationId, sapAirKey);
    }

    /**
     * Reads the same properties as the on-premise factory except the location id, which the cloud
     * variant does not take.
     */
    @Bean("httpClientsFactoryForCloudIntegration")
    public HttpClientsFactory httpClientsFactoryForCloudIntegration(
                                                                    @Value("${irt.use-proxy-for-connections:true}") boolean useProxyForConnections,
                                                                    @Value("${irt.config.http-client.connection-request-timeout:300000}") int connectionRequestTimeout,
                                                                    @Value("${irt.config.http-client.connect-timeout:300000}") int connectTimeout,
                                                                    @Value("${irt.config.http-client.socket-timeout:300000}") int socketTimeout,
                                                                    @Value("${irt.config.sap-air-key:}") String sapAirKey
    ) {
        log.info("irt.config.sap-air-key: {}", sapAirKey == null || sapAirKey.isEmpty() ? "not set" : "set");
        return HttpClientsFactory.getForOnCloudIntegration(useProxyForConnections, connectionRequestTimeout, connectTimeout, socketTimeout, sapAirKey);
    }
}
