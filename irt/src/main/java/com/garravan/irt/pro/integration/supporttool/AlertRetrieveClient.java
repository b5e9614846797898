/*
 * Fetches single alerts for one consumer from a remote SOAP service. getAlerts builds the request
 * payload through the generated ObjectFactory and wraps it, with the connection properties and
 * service path, in a WebServiceRequest. It then sends that request through
 * SpringWebServiceExtractor using the injected BasicAuthWebServiceTemplateFactory and returns the
 * alert list from the reply. The ObjectFactory and the template factory are set once in the
 * constructor and reused for every call.
 */
package com.garravan.irt.pro.integration.supporttool;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.integration.supporttool.alerting.ObjectFactory;
import com.garravan.irt.pro.integration.supporttool.alerting.RetrieveSingleAlertsInType;
import com.garravan.irt.pro.integration.supporttool.alerting.RetrieveSingleAlertsOutType;
import com.garravan.irt.pro.integration.supporttool.alerting.SingleAlertsInformationType;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertRetrieveClient {

    private static final Logger log = LoggerFactory.getLogger(AlertRetrieveClient.class);

    /**
     * Service path sent with every request, alongside the ConnectionProperties the caller passes
     * to getAlerts.
     */
    private static final String DEFAULT_SERVICE = "/AlertRetrieveAPI_Service/AlertRetrieveAPIImplBean";

    private final ObjectFactory objectFactory;
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    public AlertRetrieveClient(final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory) {
        this.objectFactory = new ObjectFactory();
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    public List<SingleAlertsInformationType> getAlerts(ConnectionProperties connectionProperties, String consumerName) {
        log.debug("#getAlerts(ConnectionProperties properties, String consumer): {}", consumerName);

        RetrieveSingleAlertsInType retrieveSingleAlertsInType = objectFactory.createRetrieveSingleAlertsInType();
        retrieveSingleAlertsInType.setConsumerID(consumerName);
        // Asks for at most 10000 alerts, so any alerts beyond that cap are not returned by this
        // single call.
        retrieveSingleAlertsInType.setMaxAlerts(BigInteger.valueOf(10000L));
        WebServiceRequest<JAXBElement<RetrieveSingleAlertsInType>, RetrieveSingleAlertsOutType> requestBean = new WebServiceRequest<>(objectFactory.createRetrieveSingleAlertsRequest(retrieveSingleAlertsInType),
            RetrieveSingleAlertsOutType.class, connectionProperties, DEFAULT_SERVICE);
        SpringWebServiceExtractor<JAXBElement<RetrieveSingleAlertsInType>, RetrieveSingleAlertsOutType> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        // The extractor performs the remote call and unmarshals the reply as
        // RetrieveSingleAlertsOutType, the class given to the request bean above.
        RetrieveSingleAlertsOutType response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getAlert();
    }

}
