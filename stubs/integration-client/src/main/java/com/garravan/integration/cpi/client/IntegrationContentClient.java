// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.entity.ContentType;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContentErrorInformation;

/**
 * CPI runtime artifacts (/api/v1/IntegrationRuntimeArtifacts) and the externalised parameters of
 * integration flows (/api/v1/IntegrationDesigntimeArtifacts(..)/Configurations).
 */
public class IntegrationContentClient extends CpiBaseClient {

    public IntegrationContentClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        return odataList(getJson(requestContext, API + "/IntegrationRuntimeArtifacts"), IntegrationContent.class);
    }

    /** The runtime artifact with this id, or null when it is not deployed. */
    public IntegrationContent getIntegrationRuntimeArtifactByName(RequestContext requestContext, String name) {
        Response response = get(requestContext, API + "/IntegrationRuntimeArtifacts(" + literal(name) + ")", "application/json");
        if (response.status == 404) {
            return null;
        }
        return convert(odataEntity(readTree(checked(response))), IntegrationContent.class);
    }

    public IntegrationContentErrorInformation getIntegrationRuntimeArtifactErrorInformation(RequestContext requestContext,
                                                                                           IntegrationContent integrationContent) {
        Response response = checked(get(requestContext, API + "/IntegrationRuntimeArtifacts(" + literal(integrationContent.getId())
            + ")/ErrorInformation/$value", "application/json"));
        IntegrationContentErrorInformation errorInformation = new IntegrationContentErrorInformation();
        JsonNode answer = readTree(response);
        JsonNode message = answer.path("message");
        errorInformation.setErrorMessage(message.isMissingNode() ? response.bodyAsString()
            : message.path("subsystemName").asText("") + ": " + message.path("messageId").asText("") + " " + answer.path("parameter").toString());
        return errorInformation;
    }

    public List<CpiExternalConfiguration> getCpiExternalConfigurations(RequestContext requestContext, String iFlowTechnicalName) {
        return odataList(getJson(requestContext, API + "/IntegrationDesigntimeArtifacts" + CpiBaseClient.artifactKey(iFlowTechnicalName, "active")
            + "/Configurations"), CpiExternalConfiguration.class);
    }

    public void uploadCpiExternalConfiguration(RequestContext requestContext, String iFlowTechnicalName,
                                               List<CpiExternalConfiguration> configurations) {
        for (CpiExternalConfiguration configuration : configurations) {
            ObjectNode body = JSON_MAPPER.createObjectNode();
            body.put("ParameterValue", configuration.getParameterValue());
            body.put("DataType", configuration.getDataType());
            putJson(requestContext, API + "/IntegrationDesigntimeArtifacts" + CpiBaseClient.artifactKey(iFlowTechnicalName, "active")
                + "/$links/Configurations(" + literal(configuration.getParameterKey()) + ")", body, iFlowTechnicalName, false);
        }
    }
}
