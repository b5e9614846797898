package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.garravan.irt.pro.integration.recording.ws package.
 * <p>An ObjectFactory allows you to programmatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every element name here shares one namespace; it must match the namespace in each
     * XmlElementDecl below, or the elements will not bind.
     */
    private final static QName _ActivateRecordingRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "ActivateRecordingRequest");
    private final static QName _ActivateRecordingResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "ActivateRecordingResponse");
    private final static QName _QueryRecordingRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "QueryRecordingRequest");
    private final static QName _QueryRecordingResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "QueryRecordingResponse");
    private final static QName _DeleteRecordingRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "DeleteRecordingRequest");
    private final static QName _DeleteRecordingResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "DeleteRecordingResponse");
    private final static QName _TestRecordingRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "TestRecordingRequest");
    private final static QName _TestRecordingResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "TestRecordingResponse");
    private final static QName _UpdateIntegrationTypeRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "UpdateIntegrationTypeRequest");
    private final static QName _UpdateIntegrationTypeResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "UpdateIntegrationTypeResponse");
    private final static QName _GetStoredMessagesRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "GetStoredMessagesRequest");
    private final static QName _GetStoredMessagesResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "GetStoredMessagesResponse");
    private final static QName _DeleteStoredMessagesRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "DeleteStoredMessagesRequest");
    private final static QName _DeleteStoredMessagesResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "DeleteStoredMessagesResponse");
    private final static QName _GetUploadedMessageRequest_QNAME = new QName("http://recorder.example/irt/prod/ws/", "GetUploadedMessageRequest");
    private final static QName _GetUploadedMessageResponse_QNAME = new QName("http://recorder.example/irt/prod/ws/", "GetUploadedMessageResponse");


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garravan.irt.pro.integration.recording.ws
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ActivateRecordingIn }
     */
    public ActivateRecordingIn createActivateRecordingIn() {
        return new ActivateRecordingIn();
    }

    /**
     * Create an instance of {@link QueryRecordingIn }
     */
    public QueryRecordingIn createQueryRecordingIn() {
        return new QueryRecordingIn();
    }

    /**
     * Create an instance of {@link QueryRecordingOut }
     */
    public QueryRecordingOut createQueryRecordingOut() {
        return new QueryRecordingOut();
    }

    /**
     * Create an instance of {@link DeleteRecordingIn }
     */
    public DeleteRecordingIn createDeleteRecordingIn() {
        return new DeleteRecordingIn();
    }

    /**
     * Create an instance of {@link TestRecordingIn }
     */
    public TestRecordingIn createTestRecordingIn() {
        return new TestRecordingIn();
    }

    /**
     * Create an instance of {@link UpdateIntegrationTypeIn }
     */
    public UpdateIntegrationTypeIn createUpdateIntegrationTypeIn() {
        return new UpdateIntegrationTypeIn();
    }

    /**
     * Create an instance of {@link GetStoredMessagesIn }
     */
    public GetStoredMessagesIn createGetStoredMessagesIn() {
        return new GetStoredMessagesIn();
    }

    /**
     * Factory methods like these let JAXB build each bound class when it unmarshals.
     */
    public GetStoredMessagesOut createGetStoredMessagesOut() {
        return new GetStoredMessagesOut();
    }

    public DeleteStoredMessagesIn createDeleteStoredMessagesIn() {
        return new DeleteStoredMessagesIn();
    }

    /**
     * Create an instance of {@link RecordingRequest }
     */
    public RecordingRequest createRecordingRequest() {
        return new RecordingRequest();
    }

    public GetUploadedMessageIn createGetUploadedMessageIn() {
        return new GetUploadedMessageIn();
    }

    public GetUploadedMessageOut createGetUploadedMessageOut() {
        return new GetUploadedMessageOut();
    }

    /**
     * Create an instance of {@link StoredMessage }
     *
     */
    public StoredMessage createStoredMessage() {
        return new StoredMessage();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ActivateRecordingIn }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "ActivateRecordingRequest")
    public JAXBElement<ActivateRecordingIn> createActivateRecordingRequest(ActivateRecordingIn value) {
        // The null scope declares a global element, and the QName gives the root element name
        // under which the value is written.
        return new JAXBElement<ActivateRecordingIn>(_ActivateRecordingRequest_QNAME, ActivateRecordingIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MessageObjectOut }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "ActivateRecordingResponse")
    public JAXBElement<MessageObjectOut> createActivateRecordingResponse(MessageObjectOut value) {
        // Several operations reuse MessageObjectOut, so only the QName tells the responses apart.
        return new JAXBElement<MessageObjectOut>(_ActivateRecordingResponse_QNAME, MessageObjectOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryRecordingIn }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "QueryRecordingRequest")
    public JAXBElement<QueryRecordingIn> createQueryRecordingRequest(QueryRecordingIn value) {
        return new JAXBElement<QueryRecordingIn>(_QueryRecordingRequest_QNAME, QueryRecordingIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QueryRecordingOut }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "QueryRecordingResponse")
    public JAXBElement<QueryRecordingOut> createQueryRecordingResponse(QueryRecordingOut value) {
        return new JAXBElement<QueryRecordingOut>(_QueryRecordingResponse_QNAME, QueryRecordingOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteRecordingIn }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "DeleteRecordingRequest")
    public JAXBElement<DeleteRecordingIn> createDeleteRecordingRequest(DeleteRecordingIn value) {
        return new JAXBElement<DeleteRecordingIn>(_DeleteRecordingRequest_QNAME, DeleteRecordingIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MessageObjectOut }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "DeleteRecordingResponse")
    public JAXBElement<MessageObjectOut> createDeleteRecordingResponse(MessageObjectOut value) {
        return new JAXBElement<MessageObjectOut>(_DeleteRecordingResponse_QNAME, MessageObjectOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TestRecordingIn }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "TestRecordingRequest")
    public JAXBElement<TestRecordingIn> createTestRecordingRequest(TestRecordingIn value) {
        return new JAXBElement<TestRecordingIn>(_TestRecordingRequest_QNAME, TestRecordingIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MessageObjectOut }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "TestRecordingResponse")
    public JAXBElement<MessageObjectOut> createTestRecordingResponse(MessageObjectOut value) {
        return new JAXBElement<MessageObjectOut>(_TestRecordingResponse_QNAME, MessageObjectOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UpdateIntegrationTypeIn }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "UpdateIntegrationTypeRequest")
    public JAXBElement<UpdateIntegrationTypeIn> createUpdateIntegrationTypeRequest(UpdateIntegrationTypeIn value) {
        return new JAXBElement<UpdateIntegrationTypeIn>(_UpdateIntegrationTypeRequest_QNAME, UpdateIntegrationTypeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MessageObjectOut }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "UpdateIntegrationTypeResponse")
    public JAXBElement<MessageObjectOut> createUpdateIntegrationTypeResponse(MessageObjectOut value) {
        return new JAXBElement<MessageObjectOut>(_UpdateIntegrationTypeResponse_QNAME, MessageObjectOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetStoredMessagesIn }{@code >}
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "GetStoredMessagesRequest")
    public JAXBElement<GetStoredMessagesIn> createGetStoredMessagesMetadataRequest(GetStoredMessagesIn value) {
        // The method name says Metadata, but the element it declares is GetStoredMessagesRequest;
        // the name in the annotation is what matters on the wire.
        return new JAXBElement<GetStoredMessagesIn>(_GetStoredMessagesRequest_QNAME, GetStoredMessagesIn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "GetStoredMessagesResponse")
    public JAXBElement<GetStoredMessagesOut> createGetStoredMessagesMetadataResponse(GetStoredMessagesOut value) {
        return new JAXBElement<GetStoredMessagesOut>(_GetStoredMessagesResponse_QNAME, GetStoredMessagesOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "DeleteStoredMessagesRequest")
    public JAXBElement<DeleteStoredMessagesIn> createDeleteStoredMessagesRequest(DeleteStoredMessagesIn value) {
        return new JAXBElement<DeleteStoredMessagesIn>(_DeleteStoredMessagesRequest_QNAME, DeleteStoredMessagesIn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "DeleteStoredMessagesResponse")
    public JAXBElement<MessageObjectOut> createDeleteStoredMessagesResponse(MessageObjectOut value) {
        return new JAXBElement<MessageObjectOut>(_DeleteStoredMessagesResponse_QNAME, MessageObjectOut.class, null, value);
    }

    /**
     * Also named Metadata, but this declares the GetUploadedMessageRequest element for any
     * uploaded-message lookup.
     */
    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "GetUploadedMessageRequest")
    public JAXBElement<GetUploadedMessageIn> createGetUploadedMessageMetadataRequest(GetUploadedMessageIn value) {
        return new JAXBElement<GetUploadedMessageIn>(_GetUploadedMessageRequest_QNAME, GetUploadedMessageIn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://recorder.example/irt/prod/ws/", name = "GetUploadedMessageResponse")
    public JAXBElement<GetUploadedMessageOut> createGetUploadedMessageMetadataResponse(GetUploadedMessageOut value) {
        return new JAXBElement<GetUploadedMessageOut>(_GetUploadedMessageResponse_QNAME, GetUploadedMessageOut.class, null, value);
    }
}
