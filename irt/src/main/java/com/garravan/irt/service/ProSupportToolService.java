/*
 * Support-tool actions on the message behind an alert: automatic reprocessing, manual resend and
 * manual cancel. Each action looks up the alert through AlertService, casts its metadata to
 * ProAlertMetadata and calls AdapterMessageMonitorClient with connection properties extracted from
 * the agent. Reprocessing also keeps a Reprocess row through ReprocessMapper, counting retries and
 * deleting the row once the message no longer qualifies. The manual actions first resolve the
 * agent by id within the organization and reject alerts that have no message key.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.supporttool.AlertService;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProSupportToolService {

    private static final Logger log = LoggerFactory.getLogger(ProSupportToolService.class);

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final AgentMapper agentMapper;
    private final ReprocessMapper reprocessMapper;
    private final AlertService alertService;

    public ProSupportToolService(
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        AgentMapper agentMapper,
        ReprocessMapper reprocessMapper, AlertService alertService
    ) {
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.agentMapper = agentMapper;
        this.reprocessMapper = reprocessMapper;
        this.alertService = alertService;
    }

    /**
     * REQUIRES_NEW gives each call its own transaction, so the retry update or the delete commits
     * or rolls back independently of the caller's transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void reprocessMessage(Agent agent, Reprocess reprocess) {
        // The reprocess entry's msgId is used as the alert id, scoped to the agent's organization.
        Alert alert = alertService.getAlertById(reprocess.getMsgId(), agent.getOrganizationId(), false);
        ProAlertMetadata alertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();
        // Missing message metadata yields a null status, which sends the entry to the delete
        // branch.
        String status = alertMetadata.getMessageMetadata() == null ? null : alertMetadata.getMessageMetadata().getStatus();
        // Example: with retries 2 and max 3, the message is resent and retries becomes 3; on the
        // next call 3 < 3 fails and the entry is deleted, as it is for any status other than
        // "systemError".
        if ("systemError".equals(status) && reprocess.getRetries() < reprocess.getMaxReprocessRetries()) {
            adapterMessageMonitorClient.resendMessages(
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                alertMetadata.getMessageMetadata().getMessageKey()
            );
            // The counter rises only after resendMessages returns; if the resend throws, the
            // update is skipped.
            reprocess.setRetries(reprocess.getRetries() + 1);
            reprocessMapper.update(reprocess);
            log.debug("Reprocess is finished for {}", reprocess);
        } else {
            log.debug("Deleting reprocess object: {}, status: {}", reprocess, status);
            reprocessMapper.deleteById(reprocess.getId());
        }
    }

    /**
     * Resend specific message in endpoint.
     *
     * @param alertId        - alert id
     * @param agentId        - agent id
     * @param organizationId - organization id
     */
    public void resendMessage(String alertId, String agentId, String organizationId) {
        log.debug("#resendMessage(String alertId, String agentId, String organizationId): {}, {}, {}", alertId, agentId, organizationId);

        // Only agentId is checked for null here; organizationId goes to the mapper as given.
        if (agentId == null)
            throw new ApplicationException("Agent Id should not be null");

        // The lookup is scoped by organization, so an agent id from another organization finds
        // nothing and fails with the same message as an unknown id.
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Couldn't find agent with id %s", agentId));
        }
        Alert alert = alertService.getAlertById(alertId, agent.getOrganizationId(), false);
        ProAlertMetadata alertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();

        // A missing or blank message key is rejected before any remote call.
        if (alertMetadata.getMessageMetadata() == null || StringUtils.isBlank(alertMetadata.getMessageMetadata().getMessageKey())) {
            throw new ApplicationException(String.format("Alert %s doesn't have message metadata and can't be resent.", alertId));
        }

        adapterMessageMonitorClient.resendMessages(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
            alertMetadata.getMessageMetadata().getMessageKey()
        );
    }

    /**
     * Cancel specific message in endpoint.
     *
     * @param alertId        - alert id
     * @param agentId        - agent id
     * @param organizationId - organization id
     */
    public void cancelMessage(String alertId, String agentId, String organizationId) {
        log.debug("#cancelMessage(String alertId, String agentId, String organizationId): {}, {}, {}", alertId, agentId, organizationId);

        if (agentId == null)
            throw new ApplicationException("Agent Id should not be null");

        // Same agent resolution as in resendMessage: a null result means no agent with this id in
        // the given organization.
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        Alert alert = alertService.getAlertById(alertId, agent.getOrganizationId(), false);
        ProAlertMetadata alertMetadata = (ProAlertMetadata) alert.getConcreteAlertMetadata();

        ProAlertMetadata.MessageMetadata messageMetadata = alertMetadata.getMessageMetadata();
        if (messageMetadata == null || StringUtils.isBlank(messageMetadata.getMessageKey())) {
            throw new ApplicationException(String.format("Alert %s doesn't have message metadata and can't be cancelled.", alertId));
        }

        // The connection properties are built once and used by whichever remote call is chosen
        // below.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        // Messages whose quality of service matches the exactly-once-in-order short name are
        // failed with failEoioMessage; all others are cancelled through cancelMessages with a
        // one-element key list.
        if (ProcessingType.EXACTLY_ONCE_IN_ORDER.getShortName().equals(messageMetadata.getQualityOfService())) {
            adapterMessageMonitorClient.failEoioMessage(
                connectionProperties,
                messageMetadata.getMessageKey()
            );
        } else {
            adapterMessageMonitorClient.cancelMessages(
                connectionProperties,
                Collections.singletonList(messageMetadata.getMessageKey())
            );
        }
    }
}
