/*
 * Registers with JAXB how each request and response object of the monitoring operations is
 * created. It also builds the QName-carrying JAXBElement wrappers for the request types that have
 * no root element annotation. The plain create methods return new, empty instances, and the four
 * QName constants in the urn:AdapterMessageMonitoringVi namespace feed the wrapper methods. A
 * JAXBContext created from this package name loads its classes through this registry.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the operation elements of the adapter message monitoring web service.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Used only by createGetMessageListMaxMessages; the other three names match the element
     * declarations of the request types that lack a root element.
     */
    private static final QName _GetMessageListMaxMessages_QNAME = new QName("urn:AdapterMessageMonitoringVi", "maxMessages");
    private static final QName _GetMessagesByIDs_QNAME = new QName("urn:AdapterMessageMonitoringVi", "getMessagesByIDs");
    private static final QName _CancelMessages_QNAME = new QName("urn:AdapterMessageMonitoringVi", "cancelMessages");
    private static final QName _FailEoioMessage_QNAME = new QName("urn:AdapterMessageMonitoringVi", "failEoioMessage");

    /**
     * Each create method returns a fresh instance with every field at its default: null references
     * and false booleans.
     */
    public GetMessageList createGetMessageList() {
        return new GetMessageList();
    }

    public GetMessageListResponse createGetMessageListResponse() {
        return new GetMessageListResponse();
    }

    public GetMessagesByIDs createGetMessagesByIDs() {
        return new GetMessagesByIDs();
    }

    public GetMessagesByIDsResponse createGetMessagesByIDsResponse() {
        return new GetMessagesByIDsResponse();
    }

    public GetMessagesWithSuccessors createGetMessagesWithSuccessors() {
        return new GetMessagesWithSuccessors();
    }

    public GetMessagesWithSuccessorsResponse createGetMessagesWithSuccessorsResponse() {
        return new GetMessagesWithSuccessorsResponse();
    }

    public GetLogEntries createGetLogEntries() {
        return new GetLogEntries();
    }

    public GetLogEntriesResponse createGetLogEntriesResponse() {
        return new GetLogEntriesResponse();
    }

    public GetLoggedMessageBytes createGetLoggedMessageBytes() {
        return new GetLoggedMessageBytes();
    }

    public GetLoggedMessageBytesResponse createGetLoggedMessageBytesResponse() {
        return new GetLoggedMessageBytesResponse();
    }

    public GetIntegrationFlows createGetIntegrationFlows() {
        return new GetIntegrationFlows();
    }

    public GetIntegrationFlowsResponse createGetIntegrationFlowsResponse() {
        return new GetIntegrationFlowsResponse();
    }

    public CancelMessages createCancelMessages() {
        return new CancelMessages();
    }

    public CancelMessagesResponse createCancelMessagesResponse() {
        return new CancelMessagesResponse();
    }

    public FailEoioMessage createFailEoioMessage() {
        return new FailEoioMessage();
    }

    public FailEoioMessageResponse createFailEoioMessageResponse() {
        return new FailEoioMessageResponse();
    }

    /**
     * Scoped to GetMessageList, so maxMessages is recognised only as a child of that request; the
     * value type Integer.class and the scope class passed to the JAXBElement match this
     * declaration. Passing null yields a wrapper whose value is null.
     */
    @XmlElementDecl(namespace = "urn:AdapterMessageMonitoringVi", name = "maxMessages", scope = GetMessageList.class)
    public JAXBElement<Integer> createGetMessageListMaxMessages(Integer value) {
        return new JAXBElement<>(_GetMessageListMaxMessages_QNAME, Integer.class, GetMessageList.class, value);
    }

    /**
     * This and the next two wrappers use a null scope, which makes the elements global; they let
     * CancelMessages, FailEoioMessage and GetMessagesByIDs be marshalled as top-level elements
     * even though they have no root element annotation.
     */
    @XmlElementDecl(namespace = "urn:AdapterMessageMonitoringVi", name = "getMessagesByIDs")
    public JAXBElement<GetMessagesByIDs> createGetMessagesByIDs(GetMessagesByIDs value) {
        return new JAXBElement<>(_GetMessagesByIDs_QNAME, GetMessagesByIDs.class, null, value);
    }

    @XmlElementDecl(namespace = "urn:AdapterMessageMonitoringVi", name = "cancelMessages")
    public JAXBElement<CancelMessages> createCancelMessages(CancelMessages value) {
        return new JAXBElement<>(_CancelMessages_QNAME, CancelMessages.class, null, value);
    }

    @XmlElementDecl(namespace = "urn:AdapterMessageMonitoringVi", name = "failEoioMessage")
    public JAXBElement<FailEoioMessage> createFailEoioMessage(FailEoioMessage value) {
        return new JAXBElement<>(_FailEoioMessage_QNAME, FailEoioMessage.class, null, value);
    }
}
