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
 * ReceiverAgreement client over the directory's SOAP service ReceiverAgreementInService.
 */
@SuppressWarnings("unchecked")
public class ReceiverAgreementClientImpl implements ReceiverAgreementClient {

    /** Element name of this object's key in requests and answers. */
    private static final String ID_ELEMENT = "ReceiverAgreementID";

    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor readExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor queryExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor modifyExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor checkExtractor;
    private final DirectoryServiceSupport support;

    @SuppressWarnings("rawtypes")
    public ReceiverAgreementClientImpl(
            WebServiceExtractor readExtractor,
            WebServiceExtractor queryExtractor,
            WebServiceExtractor modifyExtractor,
            WebServiceExtractor checkExtractor,
            WebServiceTemplateFactory webServiceTemplateFactory) {
        this.readExtractor = readExtractor;
        this.queryExtractor = queryExtractor;
        this.modifyExtractor = modifyExtractor;
        this.checkExtractor = checkExtractor;
        this.support = new DirectoryServiceSupport("ReceiverAgreement", webServiceTemplateFactory);
    }

    @Override
    public List<ReceiverAgreement> read(ConnectionProperties properties, List<MessageHeaderID> ids) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(readExtractor, properties, "Read", DirectoryServiceSupport.request(ID_ELEMENT, ids, null),
            DirectoryResponse.class), ReceiverAgreement.class);
    }

    @Override
    public List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID filter) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(queryExtractor, properties, "Query",
            DirectoryServiceSupport.request(ID_ELEMENT, filter == null ? null : java.util.Collections.singletonList(filter), null),
            DirectoryResponse.class), MessageHeaderID.class);
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<ReceiverAgreement> objects, ChangeListID changeListID,
                                                     boolean create) throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, create ? "Create" : "Change",
            DirectoryServiceSupport.request("ReceiverAgreement", objects, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }

    @Override
    public ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<MessageHeaderID> ids, ChangeListID changeListID)
        throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, "Delete",
            DirectoryServiceSupport.request(ID_ELEMENT, ids, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }
}
