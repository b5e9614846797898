// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Resources of a MessageMapping artifact: /api/v1/MessageMappingDesigntimeArtifacts(Id=..,Version='active')/Resources.
 */
public class CpiMessageMappingResourcesClient extends IFlowResourcesClient {

    public CpiMessageMappingResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String resources(String artifactId) {
        return API + "/MessageMappingDesigntimeArtifacts" + artifactKey(artifactId, "active") + "/Resources";
    }
}
