/*
 * JAXB registry that creates the four request payload objects and wraps payloads and replies in
 * JAXBElements carrying their XML element names. Each request and response has one QName constant,
 * all in the same namespace, and one create method that pairs that name with the payload class.
 * The @XmlElementDecl entries let a JAXB context built from this registry map each element name to
 * its Java class.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _QueryAllTestCasesRequest_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "GetTestCasesRequest"
    );

    private final static QName _QueryAllTestingTemplatesRequest_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "GetTestingTemplatesRequest"
    );

    private final static QName _QueryGetTestCaseWithMessagesByIdRequest_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "GetTestCaseWithMessagesRequest"
    );

    private final static QName _QueryGetTestingTemplateWithTestCasesByIdRequest_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "GetTestingTemplateWithTestCasesRequest"
    );

    /**
     * Each response element name is the same as its response class name, e.g.
     * TestCasesDataResponse. Request names, by contrast, differ from their payload classes, e.g.
     * GetTestCasesRequest for GetTestCasesIn.
     */
    private final static QName _QueryAllTestCasesResponse_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "TestCasesDataResponse"
    );

    private final static QName _QueryAllTestingTemplatesResponse_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "TestingTemplatesDataResponse"
    );

    private final static QName _QueryGetTestCaseWithMessagesByIdResponse_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "TestCaseWithMessagesResponse"
    );

    private final static QName _QueryGetTestingTemplateWithTestCasesByIdResponse_QNAME = new QName(
        "http://garravan.com/irt/prod/ws/",
        "TestingTemplateWithTestCasesResponse"
    );


    public ObjectFactory() {
    }

    public GetTestCasesIn createGetTestCasesIn() {
        return new GetTestCasesIn();
    }

    public GetTestingTemplatesIn createGetTestingTemplatesIn() {
        return new GetTestingTemplatesIn();
    }

    public GetTestCaseWithMessagesIn createGetTestCaseWithMessagesIn() {
        return new GetTestCaseWithMessagesIn();
    }

    public GetTestingTemplateWithTestCasesIn createGetTestingTemplateWithTestCasesIn() {
        return new GetTestingTemplateWithTestCasesIn();
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "GetTestCasesRequest")
    public JAXBElement<GetTestCasesIn> createGetTestCasesRequest(GetTestCasesIn value) {
        // A null scope makes this a global element. The wrapper holds the payload by reference, so
        // setter calls made on it afterwards still appear when it is marshalled.
        return new JAXBElement<>(_QueryAllTestCasesRequest_QNAME, GetTestCasesIn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "GetTestingTemplatesRequest")
    public JAXBElement<GetTestingTemplatesIn> createGetTestingTemplatesRequest(GetTestingTemplatesIn value) {
        return new JAXBElement<>(_QueryAllTestingTemplatesRequest_QNAME, GetTestingTemplatesIn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "GetTestCaseWithMessagesRequest")
    public JAXBElement<GetTestCaseWithMessagesIn> createGetTestCaseWithMessagesRequest(GetTestCaseWithMessagesIn value) {
        return new JAXBElement<>(
            _QueryGetTestCaseWithMessagesByIdRequest_QNAME,
            GetTestCaseWithMessagesIn.class,
            null, value
        );
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "GetTestingTemplateWithTestCasesRequest")
    public JAXBElement<GetTestingTemplateWithTestCasesIn> createGetTestingTemplateWithTestCasesRequest(GetTestingTemplateWithTestCasesIn value) {
        return new JAXBElement<>(
            _QueryGetTestingTemplateWithTestCasesByIdRequest_QNAME,
            GetTestingTemplateWithTestCasesIn.class,
            null, value
        );
    }

    /**
     * Replies follow the same pattern as requests: the element is named after the response class
     * and wraps the given value by reference.
     */
    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "TestCasesDataResponse")
    public JAXBElement<TestCasesDataResponse> createTestCasesDataResponse(TestCasesDataResponse value) {
        return new JAXBElement<>(_QueryAllTestCasesResponse_QNAME, TestCasesDataResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "TestingTemplatesDataResponse")
    public JAXBElement<TestingTemplatesDataResponse> createTestingTemplatesDataResponse(TestingTemplatesDataResponse value) {
        return new JAXBElement<>(_QueryAllTestingTemplatesResponse_QNAME, TestingTemplatesDataResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "TestCaseWithMessagesResponse")
    public JAXBElement<TestCaseWithMessagesResponse> createTestCaseWithMessagesResponse(TestCaseWithMessagesResponse value) {
        return new JAXBElement<>(
            _QueryGetTestCaseWithMessagesByIdResponse_QNAME,
            TestCaseWithMessagesResponse.class,
            null,
            value
        );
    }

    @XmlElementDecl(namespace = "http://garravan.com/irt/prod/ws/", name = "TestingTemplateWithTestCasesResponse")
    public JAXBElement<TestingTemplateWithTestCasesResponse> createTestingTemplateWithTestCasesResponse(TestingTemplateWithTestCasesResponse value) {
        return new JAXBElement<>(
            _QueryGetTestingTemplateWithTestCasesByIdResponse_QNAME,
            TestingTemplateWithTestCasesResponse.class,
            null,
            value
        );
    }

}
