/*
 * Calls a remote process facade for two operations: listing active processes and fetching the
 * details of one process. Each public method wraps the caller's request object in a JAXBElement
 * through ObjectFactory. It bundles that with the expected response class, the connection
 * properties and the fixed service path into a WebServiceRequest. It then hands this, with the
 * injected template factory, to a new SpringWebServiceExtractor and returns whatever that call
 * yields. Both methods share the same ObjectFactory and template factory and need no particular
 * call order.
 */
package com.garravan.irt.pro.bpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.bpm.dto.GetActiveProcesses;
import com.garravan.irt.pro.bpm.dto.GetActiveProcessesResponse;
import com.garravan.irt.pro.bpm.dto.GetProcessDetails;
import com.garravan.irt.pro.bpm.dto.GetProcessDetailsResponse;
import com.garravan.irt.pro.bpm.dto.ObjectFactory;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmClient {
    private static final Logger log = LoggerFactory.getLogger(BpmClient.class);
    
    /**
     * Both operations send to this same service path; only the element name inside the payload
     * tells them apart.
     */
    private static final String DEFAULT_SERVICE = "/BPMFacadeBeanImplService/BPMFacadeBeanImpl";
    
    /**
     * ObjectFactory keeps no instance state, so one instance is reused for every call on this
     * client.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;
    
    /**
     * The passed request is logged and sent, so any locale set on it applies to the call.
     */
    public GetActiveProcessesResponse getActiveProcesses(ConnectionProperties properties, GetActiveProcesses getActiveProcesses) {
        log.debug("#getActiveProcesses(ConnectionProperties properties, GetActiveProcesses recordingRequests): \n{},\n{}", properties, getActiveProcesses);
        
        // The passed request is sent; an empty payload is used only when none is given
        GetActiveProcesses requestPayload = getActiveProcesses != null ? getActiveProcesses : objectFactory.createGetActiveProcesses();
        
        // The JAXBElement wrapper supplies the root element name, because the request classes
        // declare only an XML type and no root element of their own.
        WebServiceRequest<JAXBElement<GetActiveProcesses>, GetActiveProcessesResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetActiveProcesses(requestPayload),
            GetActiveProcessesResponse.class,
            properties,
            DEFAULT_SERVICE
        );

        // A fresh extractor is built per call, so nothing from one request carries over to the
        // next.
        SpringWebServiceExtractor<JAXBElement<GetActiveProcesses>, GetActiveProcessesResponse> webServiceExtractor =
            new SpringWebServiceExtractor<>();

        return webServiceExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
    }
    
    /**
     * As in getActiveProcesses, the caller's request is sent as given, including a null
     * activeVersionId or locale.
     */
    public GetProcessDetailsResponse getProcessDetails(ConnectionProperties properties, GetProcessDetails getProcessDetails) {
        log.debug("#getProcessDetails(ConnectionProperties properties, GetProcessDetails getProcessDetails): \n{},\n{}", properties, getProcessDetails);
        
        
        // No default payload is substituted here, so the argument is wrapped exactly as passed.
        WebServiceRequest<JAXBElement<GetProcessDetails>, GetProcessDetailsResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetProcessDetails(getProcessDetails),
            GetProcessDetailsResponse.class,
            properties,
            DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<GetProcessDetails>, GetProcessDetailsResponse> webServiceExtractor =
            new SpringWebServiceExtractor<>();

        return webServiceExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
    }
    
    public BpmClient(final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory) {
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }
}
