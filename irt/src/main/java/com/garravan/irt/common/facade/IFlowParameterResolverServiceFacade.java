/*
 * Declares a single-method contract that returns a resolved string for an iFlow parameter value.
 */
package com.garravan.irt.common.facade;

public interface IFlowParameterResolverServiceFacade {

    String resolveIFlowParameter(String iFlowId, String agentId, String value, String organizationId, boolean withDetails);
}
