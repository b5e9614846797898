/*
 * Client for four read calls to one remote XML web service: all test cases, all testing templates,
 * one test case with its messages by id, and one testing template with its test cases by id. Each
 * method builds a payload from the shared ObjectFactory, sets an id where the call needs one, and
 * wraps it in a JAXBElement named for the operation. It packs that element with the expected
 * response class, the caller's connection properties and the fixed service path into a
 * WebServiceRequest. A new SpringWebServiceExtractor then sends it through the injected template
 * factory and returns the typed reply. No request data is kept between calls, so the methods can
 * be called in any order.
 */
package com.garravan.irt.pro.integration.transferring;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.integration.transferring.ws.GetTestCaseWithMessagesIn;
import com.garravan.irt.pro.integration.transferring.ws.GetTestCasesIn;
import com.garravan.irt.pro.integration.transferring.ws.GetTestingTemplateWithTestCasesIn;
import com.garravan.irt.pro.integration.transferring.ws.GetTestingTemplatesIn;
import com.garravan.irt.pro.integration.transferring.ws.ObjectFactory;
import com.garravan.irt.pro.integration.transferring.ws.TestCaseWithMessagesResponse;
import com.garravan.irt.pro.integration.transferring.ws.TestCasesDataResponse;
import com.garravan.irt.pro.integration.transferring.ws.TestingTemplateWithTestCasesResponse;
import com.garravan.irt.pro.integration.transferring.ws.TestingTemplatesDataResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrtTransferringOldServiceClient {

    private static final Logger log = LoggerFactory.getLogger(IrtTransferringOldServiceClient.class);

    /**
     * One factory is reused by every method; it only creates new objects, so sharing it carries no
     * request data from one call into the next.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Every one of the four methods passes this same path. Only the request element's name, set by
     * the ObjectFactory wrapper, distinguishes one remote operation from another.
     */
    private static final String DEFAULT_SERVICE = "/IrtOldTransferringService/IrtOldTransferringServiceBean";
    /**
     * Handed to the extractor on every call; the client keeps no template of its own.
     */
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    public IrtTransferringOldServiceClient(BasicAuthWebServiceTemplateFactory webServiceTemplateFactory) {
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    /**
     * The payload is an empty GetTestCasesIn, so the element name alone asks for the full list.
     * Connection properties are passed per call rather than stored, so one client instance can
     * target different servers.
     */
    public TestCasesDataResponse getAllTestCases(ConnectionProperties connectionProperties) {
        GetTestCasesIn getTestCasesIn = objectFactory.createGetTestCasesIn();
        WebServiceRequest<JAXBElement<GetTestCasesIn>, TestCasesDataResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetTestCasesRequest(getTestCasesIn),
            TestCasesDataResponse.class,
            connectionProperties,
            DEFAULT_SERVICE
        );

        // A new extractor is created per call. Its type parameters must match the request element
        // type and TestCasesDataResponse, the class also given to WebServiceRequest for reading
        // the reply.
        SpringWebServiceExtractor<JAXBElement<GetTestCasesIn>, TestCasesDataResponse> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
    }

    /**
     * Same flow as getAllTestCases, with an empty GetTestingTemplatesIn and
     * TestingTemplatesDataResponse as the reply type.
     */
    public TestingTemplatesDataResponse getAllTestingTemplates(ConnectionProperties connectionProperties) {
        GetTestingTemplatesIn getTestingTemplatesIn = objectFactory.createGetTestingTemplatesIn();
        WebServiceRequest<JAXBElement<GetTestingTemplatesIn>, TestingTemplatesDataResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetTestingTemplatesRequest(getTestingTemplatesIn),
            TestingTemplatesDataResponse.class,
            connectionProperties,
            DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<GetTestingTemplatesIn>, TestingTemplatesDataResponse> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
    }

    public TestCaseWithMessagesResponse getTestCaseWithMessagesById(String testcaseId, ConnectionProperties connectionProperties) {
        GetTestCaseWithMessagesIn getTestCaseWithMessagesIn = objectFactory.createGetTestCaseWithMessagesIn();
        // The id must be set before wrapping it in the JAXBElement. The value is passed through
        // unchanged, so null or empty ids go to the marshaller and the service as they are.
        getTestCaseWithMessagesIn.setTestCaseId(testcaseId);
        WebServiceRequest<JAXBElement<GetTestCaseWithMessagesIn>, TestCaseWithMessagesResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetTestCaseWithMessagesRequest(getTestCaseWithMessagesIn),
            TestCaseWithMessagesResponse.class,
            connectionProperties,
            DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<GetTestCaseWithMessagesIn>, TestCaseWithMessagesResponse> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
    }

    /**
     * Same flow as getTestCaseWithMessagesById, with the testing template id as the only payload
     * field and TestingTemplateWithTestCasesResponse as the reply type.
     */
    public TestingTemplateWithTestCasesResponse getTestingTemplatesWithTestCasesById(String testingTemplateId, ConnectionProperties connectionProperties) {
        GetTestingTemplateWithTestCasesIn getTestingTemplateWithTestCasesIn = objectFactory.createGetTestingTemplateWithTestCasesIn();
        getTestingTemplateWithTestCasesIn.setTestingTemplateId(testingTemplateId);
        WebServiceRequest<JAXBElement<GetTestingTemplateWithTestCasesIn>, TestingTemplateWithTestCasesResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetTestingTemplateWithTestCasesRequest(getTestingTemplateWithTestCasesIn),
            TestingTemplateWithTestCasesResponse.class,
            connectionProperties,
            DEFAULT_SERVICE
        );

        SpringWebServiceExtractor<JAXBElement<GetTestingTemplateWithTestCasesIn>, TestingTemplateWithTestCasesResponse> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
    }
}
