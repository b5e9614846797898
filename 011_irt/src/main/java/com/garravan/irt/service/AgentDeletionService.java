/*
 * Deletes an organization's agent together with the data that depends on it, and refuses when any
 * landscape still references the agent. deleteWithRelatingObjects first checks that the agent
 * exists and is unlinked. It then removes the agent's integration objects, tracked objects,
 * consumers, identity-provider OAuth client, stored certificate and key entries, and naming
 * convention rules. The agent row itself is removed last. All steps run in one Spring transaction,
 * so an unchecked exception such as ApplicationException thrown partway rolls back the deletions
 * already made.
 */
package com.garravan.irt.service;

import com.garravan.irt.changetracking.TrackedObjectDeletionService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesCleanupService;
import com.garravan.irt.service.supporttool.ConsumerService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import static com.garravan.commons.Utils.getValuesList;
import static java.lang.String.format;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.join;

@Service
@RequiredArgsConstructor
@Slf4j
public class AgentDeletionService {

    private final AgentDao agentDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final LandscapeDao landscapeDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ConsumerService consumerService;
    private final IntegrationObjectDeletionService integrationObjectDeletionService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final IrtOauthClientService irtOauthClientService;
    private final NamingConventionRulesCleanupService namingConventionRulesCleanupService;

    @Transactional
    public void deleteWithRelatingObjects(String agentId,
                                          String organizationId,
                                          String currentUserName) {
        log.debug("#deleteWithRelatedObjects(String agentId, String organizationId, String currentUserName): {}, {}, {}", agentId, organizationId, currentUserName);
        // Every DAO call in this deletion receives batchMode false, and the same value is passed
        // on to deleteCustomIdpEntities.
        final boolean batchMode = false;
        // Spring's Assert throws IllegalArgumentException for a null, empty or whitespace-only id
        // before any lookup runs.
        Assert.isTrue(StringUtils.isNotBlank(agentId), "Agent id must be not empty!");
        // The lookup is scoped to the organization, so an agent id from another organization is
        // reported as not found.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException("Couldn't find agent by id: " + agentId);
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setAgentId(agentId);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        // Linked landscapes block the deletion entirely, and the message lists their names one per
        // line after the agent's system id. This check runs before any delete, so nothing has been
        // removed when it fails.
        if (isNotEmpty(landscapes)) {
            String notification = format("Agent %s can't be deleted because the following landscapes are linked with it:\n%s", agent.getSystemId(), join(getValuesList(landscapes, Landscape::getName), ",\n"));
            throw new ApplicationException(notification);
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        // Integration objects are loaded without their object data because only their ids are
        // passed on for deletion.
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria, batchMode);
        integrationObjectDeletionService.deleteWithRelatedObjects(getValuesList(integrationObjects, AbstractEntity::getId), organizationId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectDeletionService.deleteWithRelatingObjectsByAgentId(agentId, organizationId);
        // Consumers are matched by the agent's system id rather than its record id, and each one
        // is deleted individually.
        List<Consumer> consumers = consumerService.getByAgentSystemId(agent.getSystemId(), organizationId);
        for (Consumer consumer : consumers) {
            consumerService.deleteById(consumer.getId(), organizationId);
        }
        deleteCustomIdpEntities(agent, organizationId, currentUserName, batchMode);
        // Naming convention rules are cleaned up for every platform except API_HUB.
        if (!agent.getPlatform().equals(Platform.API_HUB)) {
            namingConventionRulesCleanupService.cleanupNamingConventionRulesOperation(agentId, organizationId);
        }
        // The agent row goes last, after everything that referred to it has been removed.
        agentDao.deleteById(agentId, batchMode);
    }

    /**
     * Removes the OAuth client recorded in the agent's additional data, plus the blob store
     * entries that hold its certificate and private key.
     */
    private void deleteCustomIdpEntities(Agent agent, String organizationId, String currentUserName, boolean batchMode) {
        String idpApiClientId = agent.getDeserializedAdditionalData().getIdpApiClientId();
        // This resolves to the StringUtils overload, so a null or empty client id skips the OAuth
        // step. A client id with no matching client is also skipped without error.
        if (isNotEmpty(idpApiClientId)) {
            IrtOauthClient irtOauthClient = irtOauthClientService.getByClientId(idpApiClientId);
            if (irtOauthClient != null) {
                irtOauthClientService.deleteOauthClient(
                    irtOauthClient.getId(),
                    organizationId,
                    currentUserName
                );
            }
        }

        List<String> payloadIdsToDelete = new ArrayList<>();
        // addIgnoreNull leaves out missing entry ids, so an agent with neither a certificate nor a
        // key makes no blob store call.
        CollectionUtils.addIgnoreNull(payloadIdsToDelete, agent.getDeserializedAdditionalData().getCertificateEntryId());
        CollectionUtils.addIgnoreNull(payloadIdsToDelete, agent.getDeserializedAdditionalData().getPrivateKeyEntryId());

        if (CollectionUtils.isNotEmpty(payloadIdsToDelete)) {
            blobStoreEntryDao.deleteByIds(payloadIdsToDelete, batchMode);
        }
    }
}
