package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IntegrationObject;

/**
 * iFlow chains of a CPI agent: integration objects that group an iFlow with the iFlows it calls.
 */
public interface IFlowChainServiceFacade {

    /**
     * The chain with the technical name on the agent, or null.
     */
    IntegrationObject getIflowChainIntegrationObject(String technicalName, String agentId, String organizationId, boolean batchMode);

    /**
     * Creates a new chain with the technical and displayed name, as created by the given user.
     */
    IntegrationObject buildIflowChain(String technicalName, String displayedName, String createdBy, String agentId, String organizationId);
}
