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
 * ReceiverDetermination client over the directory's SOAP service ReceiverDeterminationInService.
 */
@SuppressWarnings("unchecked")
public class ReceiverDeterminationClientImpl implements ReceiverDeterminationClient {

    /** Element name of this object's key in requests and answers. */
    private static final String ID_ELEMENT = "ReceiverDeterminationID";

    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor readExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor queryExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor modifyExtractor;
    private final DirectoryServiceSupport support;

    @SuppressWarnings("rawtypes")
    public ReceiverDeterminationClientImpl(
            WebServiceExtractor readExtractor,
            WebServiceExtractor queryExtractor,
            WebServiceExtractor modifyExtractor,
            WebServiceTemplateFactory webServiceTemplateFactory) {
        this.readExtractor = readExtractor;
        this.queryExtractor = queryExtractor;
        this.modifyExtractor = modifyExtractor;
        this.support = new DirectoryServiceSupport("ReceiverDetermination", webServiceTemplateFactory);
    }

    @Override
    public List<ReceiverDetermination> read(ConnectionProperties properties, List<MessageHeaderID> ids) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(readExtractor, properties, "Read", DirectoryServiceSupport.request(ID_ELEMENT, ids, null),
            DirectoryResponse.class), ReceiverDetermination.class);
    }

    @Override
    public List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID filter) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(queryExtractor, properties, "Query",
            DirectoryServiceSupport.request(ID_ELEMENT, filter == null ? null : java.util.Collections.singletonList(filter), null),
            DirectoryResponse.class), MessageHeaderID.class);
    }
}
