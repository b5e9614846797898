/*
 * Creates the process facade's request and response objects and wraps them in JAXBElement
 * instances that carry the XML element names. The wrapping is needed because the data classes
 * declare only XML types and no root element. BpmClient uses the two request wrappers for outgoing
 * messages, while the element declarations let JAXB map incoming response elements back to their
 * classes. The class has no instance state, and every element name comes from a static QName
 * constant in one namespace.
 */
package com.garravan.irt.pro.bpm.dto;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName pairs the namespace also set in package-info with an operation's element local
     * name, and the wrapper methods below use these as root element names.
     */
    private static final QName _GetActiveProcessesResponse_QNAME = new QName("http://api.facade.bpem.sap.com/", "getActiveProcessesResponse");
    private static final QName _GetProcessDescription_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDescription");
    private static final QName _GetProcessDescriptionResponse_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDescriptionResponse");
    private static final QName _GetProcessDetails_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDetails");
    private static final QName _GetActiveProcesses_QNAME = new QName("http://api.facade.bpem.sap.com/", "getActiveProcesses");
    private static final QName _GetProcessDetailsResponse_QNAME = new QName("http://api.facade.bpem.sap.com/", "getProcessDetailsResponse");

    public ObjectFactory() {}

    /**
     * The no-argument creators return a new empty instance each time, and list properties start
     * unset until their getters create them.
     */
    public GetActiveProcessesResponse createGetActiveProcessesResponse() {
        return new GetActiveProcessesResponse();
    }
    
    public GetProcessDetails createGetProcessDetails() {
        return new GetProcessDetails();
    }
    
    public GetActiveProcesses createGetActiveProcesses() {
        return new GetActiveProcesses();
    }
    
    public GetProcessDetailsResponse createGetProcessDetailsResponse() {
        return new GetProcessDetailsResponse();
    }
    
    public AutomatedActivity createAutomatedActivity() {
        return new AutomatedActivity();
    }

    public ProcessInfo createProcessInfo() {
        return new ProcessInfo();
    }
    
    public ProcessDetails createProcessDetails() {
        return new ProcessDetails();
    }
    
    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getActiveProcessesResponse")
    public JAXBElement<GetActiveProcessesResponse> createGetActiveProcessesResponse(GetActiveProcessesResponse value) {
        // A null scope gives the element global scope, so it matches a top-level element with this
        // name.
        return new JAXBElement<>(_GetActiveProcessesResponse_QNAME, GetActiveProcessesResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getProcessDetails")
    public JAXBElement<GetProcessDetails> createGetProcessDetails(GetProcessDetails value) {
        return new JAXBElement<>(_GetProcessDetails_QNAME, GetProcessDetails.class, null, value);
    }
    
    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getActiveProcesses")
    public JAXBElement<GetActiveProcesses> createGetActiveProcesses(GetActiveProcesses value) {
        return new JAXBElement<>(_GetActiveProcesses_QNAME, GetActiveProcesses.class, null, value);
    }

    @XmlElementDecl(namespace = "http://api.facade.bpem.sap.com/", name = "getProcessDetailsResponse")
    public JAXBElement<GetProcessDetailsResponse> createGetProcessDetailsResponse(GetProcessDetailsResponse value) {
        return new JAXBElement<>(_GetProcessDetailsResponse_QNAME, GetProcessDetailsResponse.class, null, value);
    }
}
