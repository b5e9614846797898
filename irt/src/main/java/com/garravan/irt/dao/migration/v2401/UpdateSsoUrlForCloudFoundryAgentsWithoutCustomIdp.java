/*
 * For one organization, loads the CPI and API Management agents and changes the SSO URL of those
 * that run on Cloud Foundry, do not use a custom IdP and still hold exactly OLD_SSO_URL. Each
 * matching agent gets NEW_SSO_URL in its deserialized additional data, which is serialized back
 * before the agent is updated. Because the filter needs an exact match on the old value, agents
 * already moved, or holding any other URL, are not touched, and a repeat run updates nothing.
 */
package com.garravan.irt.dao.migration.v2401;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Arrays;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp.class);

    private static final String PROPERTY_NAME = "ssoUrlForCloudFoundryAgentsWithoutCustomIdpIsUpdated";
    private static final String OLD_SSO_URL = "https://accounts.sap.com/saml2/idp/sso";
    private static final String NEW_SSO_URL = "https://accounts.sap.com/oauth2/authorize";

    private final AgentDao agentDao;

    public UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        AgentDao agentDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.agentDao = agentDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Only agents of these two platforms are loaded; agents of any other platform keep their
        // URL.
        AgentSearchCriteria agentSearchCriteria = AgentSearchCriteria
                .builder(organizationId)
                .platforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT))
                .build();

        // A MutableInt is used because a local int could not be incremented inside the forEach
        // lambda, which may only capture effectively final variables.
        MutableInt updatedAgentsCounter = new MutableInt(0);

        agentDao.searchByCriteria(agentSearchCriteria, batchMode)
                .stream()
                .filter(foundAgent -> {
                    Agent.AdditionalData additionalData = foundAgent.getDeserializedAdditionalData();
                    // All three conditions must hold; a null cloud platform type or a null ssoUrl
                    // simply fails the comparison, so such agents are skipped.
                    return Agent.CloudPlatformType.CLOUD_FOUNDRY == additionalData.getCloudPlatformType()
                            && !additionalData.isUseCustomIdp()
                            && OLD_SSO_URL.equals(additionalData.getSsoUrl());
                })
                .peek(matchedAgent -> {
                    // The stream is lazy, so peek runs only as forEach pulls each agent, and every
                    // agent is changed and then updated in turn; serializing before update makes
                    // the stored form carry the new URL.
                    matchedAgent.getDeserializedAdditionalData().setSsoUrl(NEW_SSO_URL);
                    matchedAgent.serializeAdditionalData();
                })
                .forEach(agentToUpdate -> {
                    // The counter is only incremented after update returns, so it counts agents
                    // for which an update was issued.
                    agentDao.update(agentToUpdate, batchMode);
                    updatedAgentsCounter.increment();
                });

        log.info("'ssoUrl' property is updated from {} to {} for {} agents",
                OLD_SSO_URL,
                NEW_SSO_URL,
                updatedAgentsCounter);
    }
}
