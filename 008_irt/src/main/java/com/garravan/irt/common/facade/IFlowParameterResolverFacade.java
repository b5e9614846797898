package com.garravan.irt.common.facade;

/**
 * Resolves the value of one named iFlow parameter, scoped to an agent and an organization.
 */
public interface IFlowParameterResolverFacade {

    String resolveIFlowParameter(String iFlowId, String parameterName, String agentId, String organizationId, boolean useCache);
}
