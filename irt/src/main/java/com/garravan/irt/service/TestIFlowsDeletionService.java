/*
 * Removes the test copies of CPI iFlows on the system reached through one agent and reports the
 * outcome as text. The agent supplies the request context. The integration objects are looked up
 * by id among the organization's non-deleted iFlows, and any already living in a test package are
 * dropped. Each remaining iFlow has two test copies, one for normal and one for mock data, and
 * both are deleted and undeployed through the CPI client. The collected results become a
 * plain-text report whose undeployment notes depend on the agent's cloud platform type.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.DeleteAndUndeployIFlowResult;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TestIFlowsDeletionService {

    private static final Logger log = LoggerFactory.getLogger(TestIFlowsDeletionService.class);

    private final IntegrationObjectService integrationObjectService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final AgentService agentService;

    public String deleteAndUndeployTestIFlows(String agentId, List<String> integrationObjectIds, String organizationId) {
        log.debug(
                "#deleteAndUndeployTestIFlows(String agentId, List<String> integrationObjectIds, String organizationId): " +
                        "{}, {}, {}",
                agentId, integrationObjectIds, organizationId
        );
        boolean batchMode = false;
        // The agent is loaded first because it provides both the request context for the CPI calls
        // and, later, the platform type used to explain undeployment results.
        Agent agent = agentService.getById(agentId, organizationId, false);

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectIds);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setDeleted(false);
        // Object data must be initialized here, since both the filter and the loop read
        // CpiIntegrationObjectData for the package and technical names.
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);

        // skip iFlows that already live in IRT test packages
        List<IntegrationObject> filteredIntegrationObjects = integrationObjects.stream()
            .filter(integrationObject -> {
                CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                return !CpiIntegrationConstants.isIrtTestPackage(cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName());
            })
            .collect(Collectors.toList());
        // The exception is thrown both when no ids match and when every match is itself in a test
        // package, so callers get no report in either case.
        if (CollectionUtils.isEmpty(filteredIntegrationObjects)) {
            throw new ApplicationException(String.format("Can't find integration objects from not %s packages", "ZGarravan"));
        }

        List<DeleteAndUndeployIFlowResult> deleteAndUndeployIFlowResults = new ArrayList<>();

        for (IntegrationObject integrationObject : filteredIntegrationObjects) {
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

            // Test object names are built from the source iFlow's technical name plus the data
            // source, so each object yields two results, normal then mock; two objects give four
            // report blocks.
            deleteAndUndeployIFlowResults.add(
                    cpiIntegrationFlowClient.deleteAndUndeployIFlow(
                            requestContext,
                            CpiIntegrationConstants.buildIrtTestObjectName(cpiIntegrationObjectData.getTechnicalName(), SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA)
                    )
            );

            deleteAndUndeployIFlowResults.add(
                    cpiIntegrationFlowClient.deleteAndUndeployIFlow(
                            requestContext,
                            CpiIntegrationConstants.buildIrtTestObjectName(cpiIntegrationObjectData.getTechnicalName(), SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA)
                    )
            );
        }

        StringBuilder messageBuilder = new StringBuilder();

        for (DeleteAndUndeployIFlowResult deleteAndUndeployIFlowResult : deleteAndUndeployIFlowResults) {
            messageBuilder.append(deleteAndUndeployIFlowResult.getIflowName()).append(":\n");
            messageBuilder.append("Deleted: ").append(deleteAndUndeployIFlowResult.isDeleted());

            // A false Deleted flag is reported as the test copy not being found.
            if (!deleteAndUndeployIFlowResult.isDeleted()) {
                messageBuilder.append(" (not found)");
            }

            messageBuilder.append("\n");
            messageBuilder.append("Undeployed: ").append(deleteAndUndeployIFlowResult.isUndeployed());

            // A false Undeployed flag is explained by platform: on Cloud Foundry it means the copy
            // had not been deployed, and on any other platform type the NEO note is written.
            if (!deleteAndUndeployIFlowResult.isUndeployed()) {
                if (Agent.CloudPlatformType.CLOUD_FOUNDRY.equals(
                        agent.getDeserializedAdditionalData().getCloudPlatformType()
                )) {
                    messageBuilder.append(" (hadn't been deployed earlier)");
                } else {
                    messageBuilder.append(" (undeployment is not implemented for NEO CPI systems)");
                }
            }

            // Each block ends with a blank line, separating one iFlow copy's entry from the next.
            messageBuilder.append("\n\n");
        }

        return messageBuilder.toString();
    }
}
