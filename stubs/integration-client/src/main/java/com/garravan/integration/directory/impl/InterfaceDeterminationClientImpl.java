// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.*;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.*;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * InterfaceDetermination client over the directory's SOAP service InterfaceDeterminationInService.
 */
@SuppressWarnings("unchecked")
public class InterfaceDeterminationClientImpl implements InterfaceDeterminationClient {

    /** Element name of this object's key in requests and answers. */
    private static final String ID_ELEMENT = "InterfaceDeterminationID";

    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor readExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor queryExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor modifyExtractor;
    private final DirectoryServiceSupport support;

    @SuppressWarnings("rawtypes")
    public InterfaceDeterminationClientImpl(
            WebServiceExtractor readExtractor,
            WebServiceExtractor queryExtractor,
            WebServiceExtractor modifyExtractor,
            WebServiceTemplateFactory webServiceTemplateFactory) {
        this.readExtractor = readExtractor;
        this.queryExtractor = queryExtractor;
        this.modifyExtractor = modifyExtractor;
        this.support = new DirectoryServiceSupport("InterfaceDetermination", webServiceTemplateFactory);
    }

    @Override
    public List<InterfaceDetermination> read(ConnectionProperties properties, List<MessageHeaderID> ids) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(readExtractor, properties, "Read", DirectoryServiceSupport.request(ID_ELEMENT, ids, null),
            DirectoryResponse.class), InterfaceDetermination.class);
    }

    @Override
    public List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID filter) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(queryExtractor, properties, "Query",
            DirectoryServiceSupport.request(ID_ELEMENT, filter == null ? null : java.util.Collections.singletonList(filter), null),
            DirectoryResponse.class), MessageHeaderID.class);
    }
}
