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
 * ConfigurationScenario client over the directory's SOAP service ConfigurationScenarioInService.
 */
@SuppressWarnings("unchecked")
public class ConfigurationScenarioClientImpl implements ConfigurationScenarioClient {

    /** Element name of this object's key in requests and answers. */
    private static final String ID_ELEMENT = "ConfigurationScenarioID";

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
    public ConfigurationScenarioClientImpl(
            WebServiceExtractor readExtractor,
            WebServiceExtractor queryExtractor,
            WebServiceExtractor modifyExtractor,
            WebServiceExtractor checkExtractor,
            WebServiceTemplateFactory webServiceTemplateFactory) {
        this.readExtractor = readExtractor;
        this.queryExtractor = queryExtractor;
        this.modifyExtractor = modifyExtractor;
        this.checkExtractor = checkExtractor;
        this.support = new DirectoryServiceSupport("ConfigurationScenario", webServiceTemplateFactory);
    }

    @Override
    public List<ConfigurationScenario> read(ConnectionProperties properties, List<String> ids) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(readExtractor, properties, "Read", DirectoryServiceSupport.request(ID_ELEMENT, ids, null),
            DirectoryResponse.class), ConfigurationScenario.class);
    }

    @Override
    public List<String> query(ConnectionProperties properties, String filter) throws DirectoryOperationException {
        return DirectoryServiceSupport.only(support.call(queryExtractor, properties, "Query",
            DirectoryServiceSupport.request(ID_ELEMENT, filter == null ? null : java.util.Collections.singletonList(filter), null),
            DirectoryResponse.class), String.class);
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<ConfigurationScenario> objects, ChangeListID changeListID,
                                                     boolean create) throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, create ? "Create" : "Change",
            DirectoryServiceSupport.request("ConfigurationScenario", objects, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }

    @Override
    public ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<String> ids, ChangeListID changeListID)
        throws DirectoryOperationException {
        List<ConfigurationObjectModifyOut> out = DirectoryServiceSupport.only(support.call(modifyExtractor, properties, "Delete",
            DirectoryServiceSupport.request(ID_ELEMENT, ids, changeListID), ConfigurationObjectModifyOut.class), ConfigurationObjectModifyOut.class);
        return out.isEmpty() ? null : out.get(0);
    }
}
