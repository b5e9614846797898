/*
 * Fills in a received CPI runtime-artifact alert for the consumer's agent before it is handled
 * further. It first fetches the artifact's error information from the integration content client.
 * It then links the matching IFlow integration object and its package technical name, and finally
 * sets the error hash. The hash step comes last so that it reflects the error information just
 * set. Unlike the message-log enricher, the error lookup runs for every alert and the IFlow search
 * queries the DAO directly.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.CpiRuntimeArtifactReceivedAlert;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component holding only its three injected collaborators.
 */
@Component
public class CpiRuntimeArtifactReceivedAlertEnricher implements ReceivedAlertEnricher<CpiRuntimeArtifactReceivedAlert> {

    private static final Logger log = LoggerFactory.getLogger(CpiRuntimeArtifactReceivedAlertEnricher.class);

    private final IntegrationObjectDao integrationObjectDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationContentClient integrationContentClient;

    /**
     * Steps run in place on the received alert in a fixed order; exceptions from any step are not
     * caught here.
     */
    @Override
    public void enrich(HandleAlertRequest<CpiRuntimeArtifactReceivedAlert> handleAlertRequest) {
        log.debug("#enrich(HandleAlertRequest<CpiRuntimeArtifactReceivedAlert> handleAlertRequest): {}", handleAlertRequest);
        CpiRuntimeArtifactReceivedAlert cpiRuntimeArtifactReceivedAlert = handleAlertRequest.getReceivedAlert();
        Agent agent = handleAlertRequest.getConsumer().getAgent();

        enrichErrorInformation(cpiRuntimeArtifactReceivedAlert, agent);

        enrichRelatedIntegrationObjectInformation(cpiRuntimeArtifactReceivedAlert, agent);

        enrichErrorHash(cpiRuntimeArtifactReceivedAlert);
    }

    /**
     * Runs for every alert regardless of status, and the result overwrites any error information
     * already on the alert.
     */
    private void enrichErrorInformation(CpiRuntimeArtifactReceivedAlert cpiRuntimeArtifactReceivedAlert, Agent agent) {
        cpiRuntimeArtifactReceivedAlert.setCpiRuntimeArtifactErrorInformation(integrationContentClient.getIntegrationRuntimeArtifactErrorInformation(
                requestContextCreationService.createRequestContext(agent),
                cpiRuntimeArtifactReceivedAlert.getCpiRuntimeArtifact()
        ));
    }

    /**
     * Expects the alert to carry a runtime artifact, since its id is read to build the search
     * hash. The search is limited to this agent's IFlow objects with object data loaded, so the
     * package name can be read.
     */
    private void enrichRelatedIntegrationObjectInformation(CpiRuntimeArtifactReceivedAlert cpiRuntimeArtifactReceivedAlert, Agent agent) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(
                CpiIntegrationObjectData.buildHash(
                        cpiRuntimeArtifactReceivedAlert.getCpiRuntimeArtifact().getId()
                )
        ));
        List<IntegrationObject> foundCpiIntegrationObjects = integrationObjectDao.selectHcpObjectsByCriteria(integrationObjectSearchCriteria, false);
        if (CollectionUtils.isEmpty(foundCpiIntegrationObjects)) {
            log.warn(
                    String.format(
                            "Enriching CPI Runtime Artifact Alert with related integration object information failed. Couldn't find CPI IFlow integration object '%s'. Agent: %s, organization: %s.",
                            cpiRuntimeArtifactReceivedAlert.getCpiRuntimeArtifact().getId(), agent.getSystemId(), agent.getOrganizationId()
                    )
            );
            return;
        }

        // When several objects match the hash, only the first in the returned order is used.
        IntegrationObject iflowIntegrationObject = foundCpiIntegrationObjects.get(0);
        // A missing package name is only logged; the related object id is still set below.
        if (iflowIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getDeserializedAdditionalData().getPackageTechnicalName() != null) {
            cpiRuntimeArtifactReceivedAlert.setIntegrationPackageTechnicalName(
                    iflowIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getDeserializedAdditionalData().getPackageTechnicalName()
            );
        } else {
            log.warn(
                    String.format(
                            "Enriching CPI Runtime Artifact Alert with related integration object information has been processed successfully, but integration package information wasn't initialized. CPI IFlow integration object '%s' (id: '%s'). Agent: %s, organization: %s.",
                            cpiRuntimeArtifactReceivedAlert.getCpiRuntimeArtifact().getId(), iflowIntegrationObject.getId(), agent.getSystemId(), agent.getOrganizationId()
                    )
            );
        }

        cpiRuntimeArtifactReceivedAlert.setRelatedIntegrationObjectId(iflowIntegrationObject.getId());
    }

    /**
     * Computed after the error information and related object fields are set, so it sees their
     * final values.
     */
    private void enrichErrorHash(CpiRuntimeArtifactReceivedAlert cpiRuntimeArtifactReceivedAlert) {
        cpiRuntimeArtifactReceivedAlert.setErrorHash(cpiRuntimeArtifactReceivedAlert.calculateErrorHash());
    }

    public CpiRuntimeArtifactReceivedAlertEnricher(final IntegrationObjectDao integrationObjectDao,
                                                   final RequestContextCreationService requestContextCreationService,
                                                   final IntegrationContentClient integrationContentClient) {
        this.integrationObjectDao = integrationObjectDao;
        this.requestContextCreationService = requestContextCreationService;
        this.integrationContentClient = integrationContentClient;
    }
}
