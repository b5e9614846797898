// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.DirectoryRequest;
import com.garravan.integration.directory.dto.DirectoryResponse;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import java.util.List;

/**
 * Change-list client over the directory's SOAP service ChangeListInService.
 */
@SuppressWarnings("rawtypes")
public class ChangeListClientImpl implements ChangeListClient {

    private final WebServiceExtractor createExtractor;
    private final WebServiceExtractor activateExtractor;
    private final WebServiceExtractor revertExtractor;
    private final WebServiceExtractor checkExtractor;
    private final WebServiceExtractor objectIdentifiersExtractor;
    private final DirectoryServiceSupport support;

    public ChangeListClientImpl(WebServiceExtractor createExtractor, WebServiceExtractor activateExtractor,
                                WebServiceExtractor revertExtractor, WebServiceExtractor checkExtractor,
                                WebServiceExtractor objectIdentifiersExtractor, WebServiceTemplateFactory webServiceTemplateFactory) {
        this.createExtractor = createExtractor;
        this.activateExtractor = activateExtractor;
        this.revertExtractor = revertExtractor;
        this.checkExtractor = checkExtractor;
        this.objectIdentifiersExtractor = objectIdentifiersExtractor;
        this.support = new DirectoryServiceSupport("ChangeList", webServiceTemplateFactory);
    }

    @Override
    public ChangeListID create(ConnectionProperties properties) throws DirectoryOperationException {
        return create(properties, "IRT_" + System.currentTimeMillis(), null);
    }

    @Override
    public ChangeListID create(ConnectionProperties properties, String name) throws DirectoryOperationException {
        return create(properties, name, null);
    }

    @Override
    public ChangeListID create(ConnectionProperties properties, String name, String description) throws DirectoryOperationException {
        DirectoryRequest request = DirectoryServiceSupport.request("ChangeListID", null, null);
        request.setName(name);
        request.setDescription(description);
        List<ChangeListID> ids = DirectoryServiceSupport.only(support.call(createExtractor, properties, "Create", request,
            DirectoryResponse.class), ChangeListID.class);
        if (ids.isEmpty()) {
            throw new DirectoryOperationException("No change list was created: " + name);
        }
        return ids.get(0);
    }

    @Override
    public void activate(ConnectionProperties properties, ChangeListID changeListID) throws DirectoryOperationException {
        support.call(activateExtractor, properties, "Activate", DirectoryServiceSupport.request("ChangeListID", null, changeListID),
            DirectoryResponse.class);
    }

    @Override
    public void activate(ConnectionProperties properties, String changeListID) throws DirectoryOperationException {
        activate(properties, ChangeListID.builder().changeListID(changeListID).build());
    }

    @Override
    public void revert(ConnectionProperties properties, ChangeListID changeListID) throws DirectoryOperationException {
        support.call(revertExtractor, properties, "Revert", DirectoryServiceSupport.request("ChangeListID", null, changeListID),
            DirectoryResponse.class);
    }

    @Override
    public void validateChangelist(ConnectionProperties properties, String changeListID) throws DirectoryOperationException {
        support.call(checkExtractor, properties, "Check",
            DirectoryServiceSupport.request("ChangeListID", null, ChangeListID.builder().changeListID(changeListID).build()), DirectoryResponse.class);
    }

    @Override
    public ChangeListGetObjectIdentifiersOut getObjectIdentifiers(ConnectionProperties properties, String changeListID)
        throws DirectoryOperationException {
        List<ChangeListGetObjectIdentifiersOut> out = DirectoryServiceSupport.only(support.call(objectIdentifiersExtractor, properties,
            "GetObjectIdentifiers", DirectoryServiceSupport.request("ChangeListID", null,
                ChangeListID.builder().changeListID(changeListID).build()), ChangeListGetObjectIdentifiersOut.class),
            ChangeListGetObjectIdentifiersOut.class);
        return out.isEmpty() ? new ChangeListGetObjectIdentifiersOut() : out.get(0);
    }
}
