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
 * IntegratedConfiguration750 client over the directory's SOAP service IntegratedConfiguration750InService.
 */
@SuppressWarnings("unchecked")
public class IntegratedConfiguration750ClientImpl implements IntegratedConfiguration750Client {

    /** Element name of this object's key in requests and answers. */
    private static final String ID_ELEMENT = "IntegratedConfigurationID";

    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor readExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor queryExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor modifyExtractor;
    private final SSLConnectionSocketFactory sslSocketFactory;
    private final HttpClientsFactory httpClientsFactory;
    private final DirectoryServiceSupport support;

    @SuppressWarnings("rawtypes")
    public IntegratedConfiguration750ClientImpl(
            WebServiceExtractor readExtractor,
            WebServiceExtractor queryExtractor,
            WebServiceExtractor modifyExtractor,
            WebServiceTemplateFactory webServiceTemplateFactory,
            SSLConnectionSocketFactory sslSocketFactory,
            HttpClientsFactory httpClientsFactory) {
        this.readExtractor = readExtractor;
        this.queryExtractor = queryExtractor;
        this.modifyExtractor = modifyExtractor;
        this.sslSocketFactory = sslSocketFactory;
        this.httpClientsFactory = httpClientsFactory;
        this.support = new DirectoryServiceSupport("IntegratedConfiguration750", webServiceTemplateFactory);
    }

    @Override
    public List<IntegratedConfiguration750> read(ConnectionProperties properties, List<MessageHeaderID> ids) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(readExtractor, properties, "Read", DirectoryServiceSupport.request(ID_ELEMENT, ids, null),
            DirectoryResponse.class), IntegratedConfiguration750.class);
    }

    @Override
    public List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID filter) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(queryExtractor, properties, "Query",
            DirectoryServiceSupport.request(ID_ELEMENT, filter == null ? null : java.util.Collections.singletonList(filter), null),
            DirectoryResponse.class), MessageHeaderID.class);
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<IntegratedConfiguration750> objects, ChangeListID changeListID,
                                                     boolean create) throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, create ? "Create" : "Change",
            DirectoryServiceSupport.request("IntegratedConfiguration750", objects, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }

    @Override
    public ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<MessageHeaderID> ids, ChangeListID changeListID)
        throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, "Delete",
            DirectoryServiceSupport.request(ID_ELEMENT, ids, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }

    /** True when the host answers the service's WSDL (the 7.5 service exists from PI 7.5 on). */
    @Override
    public boolean isServiceAvailable(ConnectionProperties properties) {
        try (org.apache.http.impl.client.CloseableHttpClient client = httpClientsFactory.createHttpClient(sslSocketFactory)) {
            org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(properties.getURL() + support.getPath() + "?wsdl");
            get.setHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                (properties.getUsername() + ":" + properties.getPassword()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            return client.execute(get, response -> response.getStatusLine().getStatusCode() == 200);
        } catch (java.io.IOException ex) {
            return false;
        }
    }
}
