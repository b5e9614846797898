/*
 * Moves the onlyManualModulesUpdate flag of an organization's PRO-platform agents into the
 * onlyManualModulesAndLoggingConfigurationUpdate setting of their deserialized additional data,
 * and saves each changed agent. Agents whose raw additional data JSON lacks the old key are left
 * untouched.
 */
package com.garravan.irt.dao.migration.v2310;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class RenameAgentPropertyOnlyManualModulesUpdate extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(RenameAgentPropertyOnlyManualModulesUpdate.class);

    private final AgentDao agentDao;

    private static final String PROPERTY_NAME = "agentPropertyOnlyManualModulesUpdateIsRenamed";

    public RenameAgentPropertyOnlyManualModulesUpdate(PlatformTransactionManager platformTransactionManager,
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
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(
            Collections.singletonList(Platform.PRO)
        );
        // Only this organization's PRO agents are read. batchMode is used for the updates, not for
        // this search.
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
        int counter = 0;
        for (Agent agent : agents) {
            // The raw JSON string is parsed only to detect and read the old key. The change itself
            // goes through the deserialized object.
            JSONObject additionalDataJsonObject = new JSONObject(agent.getAdditionalData());
            if (additionalDataJsonObject.has("onlyManualModulesUpdate")) {
                // getBoolean accepts a JSON boolean or the strings "true" and "false", and throws
                // JSONException for anything else, which stops the loop for the remaining agents.
                boolean onlyManualModulesUpdate = additionalDataJsonObject.getBoolean("onlyManualModulesUpdate");
                agent.getDeserializedAdditionalData().setOnlyManualModulesAndLoggingConfigurationUpdate(onlyManualModulesUpdate);
                // Called before update so the changed deserialized data is written back into the
                // agent that gets saved.
                agent.serializeAdditionalData();
                agentDao.update(agent, batchMode);
                counter++;
            }
        }
        // The counter covers only agents that had the old key and were updated.
        log.info("'onlyManualModulesUpdate' property is renamed to 'onlyManualModulesAndLoggingConfigurationUpdate' for {} agents", counter);
    }
}
