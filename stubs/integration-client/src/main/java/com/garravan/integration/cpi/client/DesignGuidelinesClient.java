// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.entity.ContentType;

import com.garravan.integration.cpi.entity.design_guidelines.DesignGuidelines;
import com.garravan.integration.cpi.entity.design_guidelines.RuleResult;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs the design guidelines of an integration flow and reads their results. The irt code injects
 * it without a bean method, so it is a component
 * (/api/v1/ExecuteIntegrationDesigntimeArtifactsGuidelines, .../DesignGuidelineExecutionResults).
 */
@Component
public class DesignGuidelinesClient extends CpiBaseClient {

    public DesignGuidelinesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public DesignGuidelines executeDesignGuidelines(RequestContext requestContext, String packageExternalId, String artifactExternalId,
                                                    String technicalName) {
        Response execution = checkedWrite(post(requestContext, API + "/ExecuteIntegrationDesigntimeArtifactsGuidelines?Id=" + literal(technicalName)
            + "&Version=" + literal("active"), null, null), artifactExternalId, false);
        String executionId = text(odataEntity(readTree(execution)), "ExecutionId");
        String path = API + "/IntegrationDesigntimeArtifacts" + artifactKey(technicalName, "active") + "/DesignGuidelineExecutionResults"
            + (executionId == null ? "" : "(" + literal(executionId) + ")") + "?$expand=DesignGuidelines";
        JsonNode result = odataEntity(getJson(requestContext, path));
        if (executionId == null) {
            List<JsonNode> all = odataResults(result);
            result = all.isEmpty() ? result : all.get(0);
        }
        DesignGuidelines designGuidelines = new DesignGuidelines();
        designGuidelines.setRulesResult(odataList(result.path("DesignGuidelines"), RuleResult.class));
        return designGuidelines;
    }
}
