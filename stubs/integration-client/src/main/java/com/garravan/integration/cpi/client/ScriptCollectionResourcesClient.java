// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Resources of a ScriptCollection artifact: /api/v1/ScriptCollectionDesigntimeArtifacts(Id=..,Version='active')/Resources.
 */
public class ScriptCollectionResourcesClient extends IFlowResourcesClient {

    public ScriptCollectionResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String resources(String artifactId) {
        return API + "/ScriptCollectionDesigntimeArtifacts" + artifactKey(artifactId, "active") + "/Resources";
    }
}
