/*
 * Converts REST and SOAP API artifacts on a CPI tenant into integration flows and asks a Camel
 * route to resynchronize tracked objects afterwards. Both public methods resolve the agent for the
 * organization and build one RequestContext, which every client call in that run reuses.
 * getRestAndSoapApis lists packages and gathers the API artifacts of each. transformToIFlows takes
 * such a list and converts each artifact: download, model rewrite, then update or create of an
 * iflow with the same technical name, with optional deletion of the source. It ends with one
 * synchronization message covering every package and iflow name it touched.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiRestAndSoapApiClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.IFlowModelParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CpiArtifactTransformationService {

    private static final Logger log = LoggerFactory.getLogger(CpiArtifactTransformationService.class);

    private final AgentService agentService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiRestAndSoapApiClient cpiRestAndSoapApiClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final ProducerTemplate producerTemplate;

    /**
     * Lists all integration packages, passing a null second argument, and concatenates each
     * package's REST/SOAP API artifacts in package order. With no packages the result is an empty
     * list.
     */
    public List<CpiArtifact> getRestAndSoapApis(String agentId, String organizationId) {
        log.debug("#getRestAndSoapApis(String agentId, String organizationId): {}, {}", agentId, organizationId);
        Agent agent = agentService.getAgentByIdAndOrganizationId(agentId, organizationId, false);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContext, null);
        List<CpiArtifact> cpiArtifacts = new ArrayList<>();
        for (IntegrationPackage integrationPackage : integrationPackages) {
            cpiArtifacts.addAll(cpiRestAndSoapApiClient.getRestAndSoapApiObjectsByPackage(
                requestContext,
                integrationPackage.getTechnicalName(),
                integrationPackage.getDisplayedName(),
                integrationPackage.getExternalId()
            ));
        }
        return cpiArtifacts;
    }

    /**
     * Artifacts are converted one after another. If one throws, the loop stops and the
     * synchronization request at the end is not sent, so artifacts converted earlier in the run
     * are not synchronized.
     */
    public void transformToIFlows(String agentId,
                                  List<CpiArtifact> cpiArtifacts,
                                  boolean deleteInitialArtifacts,
                                  String organizationId) {
        log.debug(
            "#transformToIFlows(String agentId, List<CpiArtifact> cpiArtifacts, boolean deleteInitialArtifacts, String organizationId): {}, {}, {}, {}",
            agentId, cpiArtifacts, deleteInitialArtifacts, organizationId
        );
        Agent agent = agentService.getAgentByIdAndOrganizationId(agentId, organizationId, false);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Sets collapse duplicates. For example, three artifacts in one package yield one package
        // name and up to three iflow names.
        Set<String> packageTechnicalNames = new HashSet<>();
        Set<String> iflowTechnicalNames = new HashSet<>();

        for (CpiArtifact cpiArtifact : cpiArtifacts) {
            transformToIFlow(requestContext, cpiArtifact, deleteInitialArtifacts);
            packageTechnicalNames.add(cpiArtifact.getPackageTechnicalName());
            iflowTechnicalNames.add(cpiArtifact.getTechnicalName());
        }

        // Sent once after the loop, even for an empty artifact list, in which case the filter
        // carries no names.
        sendCttSynchronizationRequest(agentId, packageTechnicalNames, iflowTechnicalNames, organizationId);
    }

    /**
     * The downloaded API bundle is wrapped in an IFlowModel under the artifact's technical name,
     * and the parser rewrites it in place. getBundledModel then returns the transformed bundle for
     * the create or update request below.
     */
    private void transformToIFlow(RequestContext requestContext,
                                  CpiArtifact cpiArtifact,
                                  boolean deleteInitialArtifacts) {
        byte[] payload = cpiRestAndSoapApiClient.downloadRestOrSoapApi(requestContext, cpiArtifact.getPackageExternalId(), cpiArtifact.getExternalId());
        IFlowModel iFlowModel = IFlowModel.create(cpiArtifact.getTechnicalName(), payload);
        IFlowModelParser.transformRestOrSoapApiToIFlow(iFlowModel);

        // Looks in the artifact's package for an existing iflow whose technical name matches
        // exactly. The first match wins, and no match gives null.
        CpiArtifact iflow = cpiIntegrationFlowClient.getIFlowsByPackage(requestContext,
                cpiArtifact.getPackageTechnicalName(),
                cpiArtifact.getPackageName(),
                cpiArtifact.getPackageExternalId()).stream()
                .filter(iflowInThePackage -> cpiArtifact.getTechnicalName().equals(iflowInThePackage.getTechnicalName()))
                .findFirst().orElse(null);

        // An existing iflow is updated through its tenant external id, so a rerun overwrites it
        // instead of creating a second one.
        if (iflow != null) {
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest
                    .builder()
                    .id(iflow.getExternalId())
                    .name(cpiArtifact.getDisplayedName())
                    .description(cpiArtifact.getDescription())
                    .packageExternalId(cpiArtifact.getPackageExternalId())
                    .packageTechnicalName(cpiArtifact.getPackageTechnicalName())
                    .bundledModel(iFlowModel.getBundledModel())
                    .build();
            cpiIntegrationFlowClient.updateIFlow(requestContext, updateIFlowRequest);
        } else {
            // A new iflow takes the artifact's technical name as its id, which keeps its technical
            // name equal to the source. The lookup above then finds it on later runs.
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest
                    .builder()
                    .id(cpiArtifact.getTechnicalName())
                    .name(cpiArtifact.getDisplayedName())
                    .description(cpiArtifact.getDescription())
                    .packageExternalId(cpiArtifact.getPackageExternalId())
                    .packageTechnicalName(cpiArtifact.getPackageTechnicalName())
                    .bundledModel(iFlowModel.getBundledModel())
                    .build();
            cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
        }

        // Deletion runs only after the create or update call has returned. If that call throws,
        // the source API is kept.
        if (deleteInitialArtifacts) {
            cpiRestAndSoapApiClient.deleteAndUndeployRestOrSoapApi(
                    cpiArtifact.getPackageExternalId(),
                    cpiArtifact.getExternalId(),
                    cpiArtifact.getTechnicalName(),
                    requestContext
            );
        }
    }

    /**
     * Builds a transport-type request for the CPI platform, restricted to the given package and
     * iflow names and to the cloud integration registry. It hands the request to the CTT
     * synchronization filtering route.
     */
    private void sendCttSynchronizationRequest(String cpiAgentId,
                                               Set<String> packageTechnicalNames,
                                               Set<String> iflowTechnicalNames,
                                               String organizationId) {
        CttSynchronizationRequest synchronizationRequest =
            CttSynchronizationRequest.createRequestForTransport(Platform.CPI);
        synchronizationRequest.setAgentId(cpiAgentId);

        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem =
            new CpiTrackedObjectsSynchronizationFilter();
        for (String packageTechnicalName : packageTechnicalNames) {
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                packageTechnicalName,
                TrackedObjectType.PACKAGE
            );
        }
        for (String iflowTechnicalName : iflowTechnicalNames) {
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                iflowTechnicalName,
                TrackedObjectType.CPI_IFLOW
            );
        }
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilterForPrevSystem);
        synchronizationRequest.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_INTEGRATION));

        // The route receives everything through headers: the agent id, the organization id and the
        // request object itself. The message body is null.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("organizationId", organizationId);
        headers.put("synchronizationRequest", synchronizationRequest);
        // The message goes to the source channel of the synchronization filtering route, and what
        // happens next is decided by that route.
        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
            null,
            headers
        );
    }

    public CpiArtifactTransformationService(final AgentService agentService,
                                            final RequestContextCreationService requestContextCreationService,
                                            final IntegrationPackageClient integrationPackageClient,
                                            final CpiRestAndSoapApiClient cpiRestAndSoapApiClient,
                                            final CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                            final ProducerTemplate producerTemplate) {
        this.agentService = agentService;
        this.requestContextCreationService = requestContextCreationService;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiRestAndSoapApiClient = cpiRestAndSoapApiClient;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.producerTemplate = producerTemplate;
    }
}
