/*
 * Deletes one agent of an organization together with the data that depends on it, all inside a
 * single Spring transaction. The agent is first loaded by both id and organization, and deletion
 * is refused if any landscape still links to it. Otherwise its integration objects, tracked
 * objects, consumers, IdP OAuth client and stored certificate and key entries are removed. Naming
 * convention rules are then cleaned up, except for API_HUB agents. Tagging rules are pruned of
 * this agent before the agent row itself is deleted last.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.TrackedObjectDeletionService;
import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleToAgentLinkDao;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesCleanupService;
import com.garravan.irt.service.supporttool.ConsumerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service whose collaborators are all final fields, injected through the Lombok-generated
 * all-arguments constructor.
 */
@Service
@AllArgsConstructor
public class AgentDeletionService {

    private static final Logger log = LoggerFactory.getLogger(AgentDeletionService.class);

    private final AgentDao agentDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final LandscapeDao landscapeDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ConsumerService consumerService;
    private final IntegrationObjectDeletionService integrationObjectDeletionService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final IrtOauthClientService irtOauthClientService;
    private final NamingConventionRulesCleanupService namingConventionRulesCleanupService;
    private final TaggingRuleDao taggingRuleDao;
    private final TaggingRuleManagementService taggingRuleManagementService;
    private final TaggingRuleToAgentLinkDao taggingRuleToAgentLinkDao;

    /**
     * Runs as one transaction so the many deletions below are applied together; an agent belonging
     * to a different organization is not found and ends in the same ApplicationException as a
     * missing one.
     */
    @Transactional
    public void deleteWithRelatingObjects(String agentId, String organizationId, String currentUserName) {
        log.debug("#deleteWithRelatedObjects(String agentId, String organizationId, String currentUserName): {}, {}, {}", agentId, organizationId, currentUserName);
        // Fixed at false and handed to every DAO call that takes a batch flag.
        boolean batchMode = false;
        // A null, empty or whitespace-only id fails here with IllegalArgumentException before any
        // lookup.
        Assert.isTrue(StringUtils.isNotBlank(agentId), "Agent id must be not empty!");

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);

        if (agent == null) {
            throw new ApplicationException("Couldn't find agent by id: " + agentId);
        }

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setAgentId(agentId);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        // This check runs before anything is deleted; for example, landscapes named A and B
        // produce a message listing "A,\nB" under the agent's systemId.
        if (CollectionUtils.isNotEmpty(landscapes)) {
            throw new ApplicationException(
                String.format(
                    "Agent %s can't be deleted because the following landscapes are linked with it:\n%s",
                    agent.getSystemId(),
                    StringUtils.join(Utils.getValuesList(landscapes, Landscape::getName), ",\n")
                )
            );
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        // Object data is not loaded because only the ids are passed on for deletion.
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria, batchMode);
        integrationObjectDeletionService.deleteWithRelatedObjects(Utils.getValuesList(integrationObjects, AbstractEntity::getId), organizationId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        // Tracked objects are deleted by agent id directly.
        trackedObjectDeletionService.deleteWithRelatingObjectsByAgentId(agentId, organizationId);

        // Consumers are matched by the agent's systemId rather than its id, then deleted one at a
        // time.
        List<Consumer> consumers = consumerService.getByAgentSystemId(agent.getSystemId(), organizationId);
        for (Consumer consumer : consumers) {
            consumerService.deleteById(consumer.getId(), organizationId);
        }

        deleteCustomIdpEntities(agent, organizationId, currentUserName, batchMode);

        // API_HUB agents skip naming convention rule cleanup; every other platform runs it.
        if (!agent.getPlatform().equals(Platform.API_HUB)) {
            namingConventionRulesCleanupService.cleanupNamingConventionRulesOperation(agentId, organizationId);
        }
        cleanUpTaggingRuleDependencies(agent, organizationId, batchMode);
        // The agent row goes last, after everything that references it has been removed.
        agentDao.deleteById(agentId, batchMode);
    }

    /**
     * Loads tagging rules of the agent's platform with their agents, keeps those that include this
     * agent, and either deletes a rule or just unlinks the agent. Example: a rule linked to agents
     * X and Y, while deleting X, loses only its X link and stays with Y. A rule linked to X alone
     * is deleted outright.
     */
    private void cleanUpTaggingRuleDependencies(Agent agent, String organizationId, boolean batchMode) {
        List<TaggingRule> taggingRulesToDelete = taggingRuleDao.searchByCriteria(createTaggingRuleSearchCriteria(agent.getPlatform(), organizationId), batchMode)
                .stream()
                .filter(taggingRule -> {
                    List<String> agentIds = taggingRule.getAgents().stream().map(AbstractEntity::getId).toList();
                    return agentIds.contains(agent.getId());
                })
                .toList();
        // Nothing to prune when no rule on this platform references the agent.
        if (CollectionUtils.isEmpty(taggingRulesToDelete)) {
            log.debug("no tagging rules to clean agent {}", agent.getId());
            return;
        }

        taggingRulesToDelete.forEach(taggingRuleToDelete -> {
            // The filter guarantees this agent is in the list, so a size of one means it is the
            // rule's only agent.
            if (taggingRuleToDelete.getAgents().size() == 1) {
                log.debug("proceed to delete tagging rule {}", taggingRuleToDelete);
                taggingRuleManagementService.deleteTaggingRule(taggingRuleToDelete.getId(), organizationId, batchMode);
            } else {
                log.debug("proceed to delete tagging rule links of {} with agent {} ", taggingRuleToDelete, agent.getId());
                taggingRuleToAgentLinkDao.deleteByTaggingRuleIdsAndAgentIds(Collections.singletonList(taggingRuleToDelete.getId()), Collections.singletonList(agent.getId()), batchMode);
            }
        });
    }

    /**
     * Requests agents to be initialized on each rule, since the filter in
     * cleanUpTaggingRuleDependencies reads getAgents.
     */
    private TaggingRuleSearchCriteria createTaggingRuleSearchCriteria(Platform platform, String organizationId) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setPlatforms(Collections.singletonList(platform));
        taggingRuleSearchCriteria.setInitAgents(true);
        return taggingRuleSearchCriteria;
    }

    /**
     * Removes the OAuth client named by idpApiClientId when that id is non-empty and a client with
     * it exists; an unknown client id is silently skipped.
     */
    private void deleteCustomIdpEntities(Agent agent, String organizationId, String currentUserName, boolean batchMode) {
        String idpApiClientId = agent.getDeserializedAdditionalData().getIdpApiClientId();
        if (StringUtils.isNotEmpty(idpApiClientId)) {
            IrtOauthClient irtOauthClient = irtOauthClientService.getByClientId(idpApiClientId);
            if (irtOauthClient != null) {
                irtOauthClientService.deleteOauthClient(irtOauthClient.getId(), organizationId, currentUserName);
            }
        }
        // Collects the certificate and private key blob entry ids, skipping nulls. For example, a
        // certificate id with a null key id yields a one-element list. The delete call is made
        // only when at least one id is present.
        List<String> payloadIdsToDelete = new ArrayList<>();
        CollectionUtils.addIgnoreNull(payloadIdsToDelete, agent.getDeserializedAdditionalData().getCertificateEntryId());
        CollectionUtils.addIgnoreNull(payloadIdsToDelete, agent.getDeserializedAdditionalData().getPrivateKeyEntryId());
        if (CollectionUtils.isNotEmpty(payloadIdsToDelete)) {
            blobStoreEntryDao.deleteByIds(payloadIdsToDelete, batchMode);
        }
    }

}
