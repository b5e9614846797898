/*
 * Copies each consumer's agent platform into that consumer's additionalData, one organization at a
 * time. processForOrganization loads all consumers, fetches their agents in a single query by
 * agent id, builds an agent-id-to-platform map, then sets the platform on each consumer's
 * deserialized data, re-serializes it and updates it. Every consumer found is updated and counted,
 * whether or not its agent was found.
 */
package com.garravan.irt.dao.migration.v2408;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class InitPlatformForConsumers extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(InitPlatformForConsumers.class);

    private static final String PROPERTY_NAME = "platformForConsumersIsInitialized";

    private final ConsumerDao consumerDao;
    private final AgentDao agentDao;

    public InitPlatformForConsumers(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        ConsumerDao consumerDao,
        AgentDao agentDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.consumerDao = consumerDao;
        this.agentDao = agentDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {

        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        List<Consumer> consumers = consumerDao.searchByCriteria(consumerSearchCriteria, batchMode);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Collecting all agent ids first allows one agent query per organization instead of one
        // per consumer.
        agentSearchCriteria.setAgentIds(Utils.getValuesList(consumers, Consumer::getAgentId));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

        Map<String, Platform> agentIdToPlatformMap = Utils.buildMapFromList(
            agents,
            AbstractEntity::getId,
            Agent::getPlatform
        );

        int counter = 0;
        for (Consumer consumer : consumers) {
            // If no agent matched the consumer's agent id, the map lookup gives null and null is
            // stored as the platform.
            Platform platform = agentIdToPlatformMap.get(consumer.getAgentId());
            consumer.getDeserializedAdditionalData().setPlatform(platform);
            // Serializing before update writes the new platform back into the stored
            // additionalData.
            consumer.serializeAdditionalData();
            consumerDao.update(consumer, batchMode);
            counter++;
        }
        // Since no consumer is skipped, this count equals the number of consumers found for the
        // organization.
        log.info("Platform was initialized for {} consumer objects", counter);
    }
}
