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
 * CommunicationChannel client over the directory's SOAP service CommunicationChannelInService.
 */
@SuppressWarnings("unchecked")
public class CommunicationChannelClientImpl implements CommunicationChannelClient {

    /** Element name of this object's key in requests and answers. */
    private static final String ID_ELEMENT = "CommunicationChannelID";

    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor readExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor queryExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor modifyExtractor;
    @SuppressWarnings("rawtypes")
    private final WebServiceExtractor checkExtractor;
    private final SSLConnectionSocketFactory sslSocketFactory;
    private final HttpClientsFactory httpClientsFactory;
    private final DirectoryServiceSupport support;

    @SuppressWarnings("rawtypes")
    public CommunicationChannelClientImpl(
            WebServiceExtractor readExtractor,
            WebServiceExtractor queryExtractor,
            WebServiceExtractor modifyExtractor,
            WebServiceExtractor checkExtractor,
            WebServiceTemplateFactory webServiceTemplateFactory,
            SSLConnectionSocketFactory sslSocketFactory,
            HttpClientsFactory httpClientsFactory) {
        this.readExtractor = readExtractor;
        this.queryExtractor = queryExtractor;
        this.modifyExtractor = modifyExtractor;
        this.checkExtractor = checkExtractor;
        this.sslSocketFactory = sslSocketFactory;
        this.httpClientsFactory = httpClientsFactory;
        this.support = new DirectoryServiceSupport("CommunicationChannel", webServiceTemplateFactory);
    }

    @Override
    public List<CommunicationChannel> read(ConnectionProperties properties, List<CommunicationChannelID> ids) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(readExtractor, properties, "Read", DirectoryServiceSupport.request(ID_ELEMENT, ids, null),
            CommunicationChannelReadOut.class), CommunicationChannel.class);
    }

    @Override
    public List<CommunicationChannelID> query(ConnectionProperties properties, CommunicationChannelID filter) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(queryExtractor, properties, "Query",
            DirectoryServiceSupport.request(ID_ELEMENT, filter == null ? null : java.util.Collections.singletonList(filter), null),
            DirectoryResponse.class), CommunicationChannelID.class);
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<CommunicationChannel> objects, ChangeListID changeListID,
                                                     boolean create) throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, create ? "Create" : "Change",
            DirectoryServiceSupport.request("CommunicationChannel", objects, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }

    @Override
    public ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<CommunicationChannelID> ids, ChangeListID changeListID)
        throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, "Delete",
            DirectoryServiceSupport.request(ID_ELEMENT, ids, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }

    @Override
    public String readByHmi(ConnectionProperties properties, CommunicationChannelID id) {
        try {
            return readByHmi(properties, id, null);
        } catch (DirectoryOperationException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /** The channel as the directory's HMI service (/rep/hmi/...) serialises it. */
    @Override
    public String readByHmi(ConnectionProperties properties, CommunicationChannelID id, String version) throws DirectoryOperationException {
        String url = properties.getURL() + "/dir/hmi/channel?party=" + enc(id.getPartyID()) + "&component=" + enc(id.getComponentID())
            + "&channel=" + enc(id.getChannelID()) + (version == null ? "" : "&version=" + enc(version));
        return new String(hmi(properties, new org.apache.http.client.methods.HttpGet(url)), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public void updateChannelsModuleChainThroughHmi(ConnectionProperties properties, List<CommunicationChannel> channels)
        throws DirectoryOperationException {
        for (CommunicationChannel channel : channels) {
            CommunicationChannelID id = channel.getCommunicationChannelID();
            org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(properties.getURL()
                + "/dir/hmi/channel/modulechain?party=" + enc(id.getPartyID()) + "&component=" + enc(id.getComponentID())
                + "&channel=" + enc(id.getChannelID()));
            try {
                javax.xml.bind.JAXBContext context = javax.xml.bind.JAXBContext.newInstance(ModuleProcess.class);
                java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
                context.createMarshaller().marshal(new javax.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(DirectoryServiceSupport.NAMESPACE,
                    "ModuleProcess"), ModuleProcess.class, channel.getModuleProcess()), xml);
                post.setEntity(new org.apache.http.entity.ByteArrayEntity(xml.toByteArray(), org.apache.http.entity.ContentType.APPLICATION_XML));
            } catch (javax.xml.bind.JAXBException ex) {
                throw new DirectoryOperationException("Cannot serialise the module chain of " + id.getChannelID(), ex);
            }
            hmi(properties, post);
        }
    }

    private byte[] hmi(ConnectionProperties properties, org.apache.http.client.methods.HttpRequestBase request) throws DirectoryOperationException {
        request.setHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
            (properties.getUsername() + ":" + properties.getPassword()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try (org.apache.http.impl.client.CloseableHttpClient client = httpClientsFactory.createHttpClient(sslSocketFactory)) {
            return client.execute(request, response -> {
                byte[] body = response.getEntity() == null ? new byte[0] : org.apache.http.util.EntityUtils.toByteArray(response.getEntity());
                if (response.getStatusLine().getStatusCode() >= 400) {
                    throw new java.io.IOException("HMI call answered " + response.getStatusLine().getStatusCode());
                }
                return body;
            });
        } catch (java.io.IOException ex) {
            throw new DirectoryOperationException("HMI call " + request.getURI() + " failed: " + ex.getMessage(), ex);
        }
    }

    private static String enc(String value) {
        return value == null ? "" : java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
