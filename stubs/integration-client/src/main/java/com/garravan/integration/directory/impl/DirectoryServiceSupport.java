// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.BusinessComponentReadOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannelReadOut;
import com.garravan.integration.directory.dto.DirectoryRequest;
import com.garravan.integration.directory.dto.DirectoryResponse;
import com.garravan.integration.directory.dto.IntegratedConfigurationReadOut;
import com.garravan.integration.directory.dto.LogMessageCollection;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Calls one operation of an Integration Directory web service (namespace http://sap.com/xi/BASIS,
 * path /{Service}InService/{Service}InImplBean, root elements {Service}{Operation}Request and
 * ...Response as declared in the dto ObjectFactory) through the extractor and template factory the
 * client was built with.
 */
public class DirectoryServiceSupport {

    public static final String NAMESPACE = "http://sap.com/xi/BASIS";

    private final String service;
    private final WebServiceTemplateFactory webServiceTemplateFactory;

    public DirectoryServiceSupport(String service, WebServiceTemplateFactory webServiceTemplateFactory) {
        this.service = service;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    public String getPath() {
        return "/" + service + "InService/" + service + "InImplBean";
    }

    /**
     * Sends the request and returns the objects of the answer: the entries of a list answer, or the
     * answer itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Object> call(WebServiceExtractor extractor, ConnectionProperties properties, String operation, DirectoryRequest request,
                             Class<?> responseClass) throws DirectoryOperationException {
        JAXBElement<DirectoryRequest> element = new JAXBElement<>(new QName(NAMESPACE, service + operation + "Request"),
            DirectoryRequest.class, request);
        Object response = extractor.requestRemoteService(webServiceTemplateFactory,
            new WebServiceRequest(element, responseClass, properties, getPath()));
        if (response instanceof JAXBElement) {
            response = ((JAXBElement<?>) response).getValue();
        }
        List<Object> items = new ArrayList<>();
        if (response instanceof DirectoryResponse) {
            DirectoryResponse directoryResponse = (DirectoryResponse) response;
            failOnErrors(directoryResponse.getLogMessageCollection(), operation);
            for (Object item : directoryResponse.getContent()) {
                items.add(item instanceof JAXBElement ? ((JAXBElement<?>) item).getValue() : item);
            }
        } else if (response instanceof IntegratedConfigurationReadOut) {
            items.addAll(((IntegratedConfigurationReadOut) response).getIntegratedConfiguration());
        } else if (response instanceof BusinessComponentReadOut) {
            items.addAll(((BusinessComponentReadOut) response).getBusinessComponent());
        } else if (response instanceof CommunicationChannelReadOut) {
            items.addAll(((CommunicationChannelReadOut) response).getCommunicationChannel());
        } else if (response != null) {
            items.add(response);
        }
        return items;
    }

    private void failOnErrors(LogMessageCollection log, String operation) throws DirectoryOperationException {
        if (log == null || log.getLogMessageIntegratedConfiguration() == null || log.getLogMessageIntegratedConfiguration().isEmpty()) {
            return;
        }
        List<String> messages = new ArrayList<>();
        log.getLogMessageIntegratedConfiguration().forEach(entry -> {
            if (entry.getLogMessageItem() != null && entry.getLogMessageItem().getMessage() != null) {
                messages.add(entry.getLogMessageItem().getMessage().getValue());
            }
        });
        if (!messages.isEmpty()) {
            throw new DirectoryOperationException(service + " " + operation + " reported errors", messages, log);
        }
    }

    /** A request with each item as an element of the given name, and the change list (if any). */
    public static DirectoryRequest request(String elementName, List<?> items, ChangeListID changeListID) {
        DirectoryRequest request = new DirectoryRequest();
        for (Object item : items == null ? Collections.emptyList() : items) {
            request.getContent().add(element(elementName, item));
        }
        request.setChangeListID(changeListID == null ? null : changeListID.getChangeListID());
        return request;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JAXBElement<?> element(String name, Object value) {
        return new JAXBElement(new QName("", name), value.getClass(), value);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> only(List<Object> items, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object item : items) {
            if (type.isInstance(item)) {
                result.add((T) item);
            }
        }
        return result;
    }
}
