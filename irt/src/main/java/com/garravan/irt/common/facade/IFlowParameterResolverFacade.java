/*
 * Declares resolving iFlow parameters either by iFlow id with agent and organization ids or from a
 * configuration tracked object and a URL, and listing sender URLs with parameters resolved.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface IFlowParameterResolverFacade {

    String resolveIFlowParameter(String iFlowId, String parameterName, String agentId, String organizationId, boolean useCache);

    String resolveIFlowParameter(TrackedObject iFlowConfigurationTrackedObject, String url, boolean batchMode);

    List<String> retrieveSenderUrlsWithResolvedParamsFromIFlow(TrackedObject iFlow, boolean batchMode);
}
