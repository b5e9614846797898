/*
 * Serves monitored messages for agents' integration object monitors: a filtered list with a total
 * count, a single message with its CPI metadata, a message's CPI run steps with their payloads,
 * and purging of old messages per organization. The agent's platform decides which queries run:
 * PRO takes the PRO DAO calls and metadata type, and anything else takes the CPI ones. After a
 * list query, payload rows are loaded in one query and attached in memory as short infos on each
 * message's metadata. The read methods pass batchMode false to their DAO calls, and the cleanup
 * passes true.
 */
package com.garravan.irt.monitoring.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessagePayload;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStepPayload;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitorShortInfo;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessagePayload;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunStepDao;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dao.daowrapper.ProMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.response.GetMonitoredMessagesByFilterResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose seven collaborators all arrive through the single constructor at the end of
 * the class.
 */
@Service
public class MonitoredMessageService {

    private static final Logger log = LoggerFactory.getLogger(MonitoredMessageService.class);

    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final MonitoredMessageDao monitoredMessageDao;
    private final ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao;
    private final CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao;
    private final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao;
    private final AgentDao agentDao;
    /**
     * Used only to load the monitor that owns a message in getMonitoredMessageById.
     */
    private final IntegrationObjectMonitorService integrationObjectMonitorService;

    /**
     * Mutates the given filter in place before querying, so a caller reusing the filter object
     * sees the prepared version afterwards.
     */
    public GetMonitoredMessagesByFilterResponse getMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter) {

        log.debug("#getMonitoredMessagesByFilter(MonitoredMessagesFilter monitoredMessagesFilter): {}", monitoredMessageFilter);

        // The same flag value is handed to every DAO call in this method, including the private
        // enrichment step.
        boolean batchMode = false;

        // A missing agentId is rejected before any DAO call, because the agent's platform decides
        // which queries and default sorts apply.
        if (monitoredMessageFilter.getAgentId() == null) {
            throw new ApplicationException("Monitored message filter must have agentId");
        }
        Agent agent = agentDao.getById(monitoredMessageFilter.getAgentId(), batchMode);

        // These three preparation calls run before both queries, so the list and the count use the
        // same validated and normalized filter; the default-sort step needs the platform, which is
        // why the agent is loaded first.
        monitoredMessageFilter.validateSortEntitiesColumnNames();
        monitoredMessageFilter.wrapParams();

        monitoredMessageFilter.eraseRedundantSortsAndAddDefaultSortsIfNecessary(agent.getPlatform());

        List<MonitoredMessage> monitoredMessages;
        Integer countOfMonitoredMessages;

        // PRO.equals tolerates a null platform, so an agent without a platform takes the CPI
        // branch rather than failing here.
        if (Platform.PRO.equals(agent.getPlatform())) {
            monitoredMessages = monitoredMessageDao.selectProMonitoredMessagesByFilter(monitoredMessageFilter, batchMode);
            // The count comes from its own query with the same filter, so it can exceed the size
            // of the returned list.
            countOfMonitoredMessages = monitoredMessageDao.getCountOfProMonitoredMessagesByFilter(monitoredMessageFilter, batchMode);
            enrichMonitoredMessagesWithProPayloadsMetadata(monitoredMessages, batchMode);
        } else {
            monitoredMessages = monitoredMessageDao.selectCpiMonitoredMessagesByFilter(monitoredMessageFilter, batchMode);
            countOfMonitoredMessages = monitoredMessageDao.getCountOfCpiMonitoredMessagesByFilter(monitoredMessageFilter, batchMode);
            enrichMonitoredMessagesWithCpiPayloadsMetadata(monitoredMessages, batchMode);
        }

        return new GetMonitoredMessagesByFilterResponse(monitoredMessages, countOfMonitoredMessages);
    }

    /**
     * All deletions for every monitor of the organization commit or roll back together.
     */
    @Transactional
    public void cleanMonitoredMessages(String organizationId) {

        log.debug("#cleanMonitoredMessages(String organizationId): {}", organizationId);
        boolean batchMode = true;

        IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria = new IntegrationObjectMonitorSearchCriteria(organizationId);
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorDao.searchByCriteria(integrationObjectMonitorSearchCriteria, batchMode);

        // Collecting agent ids into a set means each agent is fetched once even when it owns many
        // monitors.
        Set<String> agentIds = Utils.getValuesSet(integrationObjectMonitors, IntegrationObjectMonitor::getAgentId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        Map<String, Agent> agentMap = Utils.buildIdToObjectMap(agents, AbstractEntity::getId);

        // One timestamp is taken for the whole run, so every monitor's cutoff is measured from the
        // same instant.
        Date currentDate = new Date();

        for (IntegrationObjectMonitor integrationObjectMonitor : integrationObjectMonitors) {
            // A monitor's own period wins; only when it is null does the owning agent's setting
            // apply, which expects that agent to be in agentMap.
            Integer persistencePeriod = integrationObjectMonitor.getPersistencePeriod();
            if (persistencePeriod == null) {
                Agent agent = agentMap.get(integrationObjectMonitor.getAgentId());
                persistencePeriod = agent.getDeserializedAdditionalData().getMonitoredMessagesPersistencePeriod();
            }

            // A period of zero skips the monitor entirely, keeping all of its messages and run
            // steps.
            if (persistencePeriod == 0) {
                continue;
            }

            // Example: a period of 7 gives a cutoff exactly seven days before currentDate, time of
            // day kept, and messages older than that are deleted.
            Date rightBoundDate = DateUtils.addDays(currentDate, -persistencePeriod);

            // Run steps are deleted before the messages they belong to, in the same transaction,
            // and only those of messages older than the cutoff.
            cpiMonitoredMessageRunStepDao.deleteOldByIntegrationObjectMonitorId(integrationObjectMonitor.getId(), rightBoundDate, organizationId, batchMode);
            // Deletion is scoped by both monitor id and organization id.
            monitoredMessageDao.deleteOldMonitoredMessages(integrationObjectMonitor.getId(), rightBoundDate, organizationId, batchMode);
        }
    }

    /**
     * The message lookup is scoped to the organization; a missing message raises
     * ApplicationException, and a PRO agent raises NotImplementedException only after the monitor
     * and agent have been loaded.
     */
    public MonitoredMessage getMonitoredMessageById(String monitoredMessageId, String organizationId) {

        log.debug("#getMonitoredMessageById(String monitoredMessageId, String organizationId): {}, {}", monitoredMessageId, organizationId);

        boolean batchMode = false;

        MonitoredMessage monitoredMessage = monitoredMessageDao.selectByIdAndOrganizationId(monitoredMessageId, organizationId, batchMode);
        if (monitoredMessage == null) {
            throw new ApplicationException(String.format("Can't find Monitored Message by id %s", monitoredMessageId));
        }

        // The monitor is loaded through the service with the same organization id, and its agent
        // decides the platform check below.
        IntegrationObjectMonitor integrationObjectMonitor = integrationObjectMonitorService.getIntegrationObjectMonitorById(monitoredMessage.getIntegrationObjectMonitorId(), organizationId);
        Agent agent = agentDao.getById(integrationObjectMonitor.getAgentId(), batchMode);
        if (Platform.PRO.equals(agent.getPlatform())) {
            throw new NotImplementedException("getMonitoredMessageById has not been implemented for PRO yet");
        }

        // The short info combines the monitor id with the title and id of its integration object,
        // so the monitor must come back with its integration object populated.
        monitoredMessage.setIntegrationObjectMonitorShortInfo(new IntegrationObjectMonitorShortInfo(integrationObjectMonitor.getId(), integrationObjectMonitor.getIntegrationObject().getTitle(), integrationObjectMonitor.getIntegrationObjectId())
        );

        // Whatever metadata the loaded message held is replaced with the CPI metadata read by
        // message id.
        CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata = cpiMonitoredMessageMetadataDao.selectByMonitoredMessageId(monitoredMessage.getId(), batchMode);
        monitoredMessage.setMonitoredMessageMetadata(cpiMonitoredMessageMetadata);

        return monitoredMessage;
    }

    /**
     * Uses two queries, the steps and then the payloads for all of their ids at once, and joins
     * them in memory; the list returned is the one from the first query, in its order.
     */
    public List<CpiMonitoredMessageRunStep> getCpiMonitoredMessageRunSteps(String monitoredMessageId, String organizationId) {

        log.debug("#getCpiMonitoredMessageRunSteps(String monitoredMessageId, String organizationId): {}, {}", monitoredMessageId, organizationId);

        boolean batchMode = false;

        List<CpiMonitoredMessageRunStep> cpiMonitoredMessageRunSteps = cpiMonitoredMessageRunStepDao.selectByMonitoredMessageIdAndOrganizationId(monitoredMessageId, organizationId, batchMode);

        // Keyed by step id, so each payload can be matched to its step without another query.
        Map<String, CpiMonitoredMessageRunStep> cpiMonitoredMessageRunStepsMap = Utils.buildIdToObjectMap(cpiMonitoredMessageRunSteps, AbstractEntity::getId);

        // The key set's order is irrelevant here because the ids only select rows.
        List<CpiMonitoredMessageRunStepPayload> cpiMonitoredMessageRunStepPayloads = cpiMonitoredMessageRunStepDao.selectCpiMonitoredMessageRunStepPayloads(new ArrayList<>(cpiMonitoredMessageRunStepsMap.keySet()), batchMode);

        for (CpiMonitoredMessageRunStepPayload cpiMonitoredMessageRunStepPayload : cpiMonitoredMessageRunStepPayloads) {
            // A step with no payload row is left untouched; each payload row is set on the step
            // whose id it carries.
            CpiMonitoredMessageRunStep cpiMonitoredMessageRunStep = cpiMonitoredMessageRunStepsMap.get(cpiMonitoredMessageRunStepPayload.getCpiMonitoredMessageRunStepId());
            cpiMonitoredMessageRunStep.setCpiMonitoredMessageRunStepPayload(cpiMonitoredMessageRunStepPayload);
        }

        return cpiMonitoredMessageRunSteps;
    }

    /**
     * Builds each PRO message's payload list from one payload query over all metadata ids, grouped
     * by metadata id and attached to the metadata object the message already holds.
     */
    private void enrichMonitoredMessagesWithProPayloadsMetadata(List<MonitoredMessage> monitoredMessages, boolean batchMode) {
        List<String> monitoredMessageMetadataIds = getMonitoredMessageMetadataIds(monitoredMessages);
        List<ProMonitoredMessagePayload> proMonitoredMessagePayloads = proMonitoredMessageMetadataDao.selectProMonitoredMessagePayloads(monitoredMessageMetadataIds, batchMode);

        // Grouping keeps every payload row, since one metadata record can have several payloads.
        Map<String, List<ProMonitoredMessagePayload>> proMonitoredMessagePayloadsMap = Utils.buildMultiValueMapFromList(proMonitoredMessagePayloads, ProMonitoredMessagePayload::getProMonitoredMessageMetadataId, proMonitoredMessagePayload -> proMonitoredMessagePayload);

        for (MonitoredMessage monitoredMessage : monitoredMessages) {
            // Every message returned by the PRO query is expected to carry PRO metadata.
            ProMonitoredMessageMetadata proMonitoredMessageMetadata = (ProMonitoredMessageMetadata) monitoredMessage.getMonitoredMessageMetadata();

            List<GeneralShortInfo> payloads = new ArrayList<>();

            // Example: metadata with a serialized AFD id and two payload rows ends with three
            // entries, the "Metadata" entry first and then the two rows in query order.
            if (proMonitoredMessageMetadata.getSerializedAfdId() != null) {
                payloads.add(new GeneralShortInfo(proMonitoredMessageMetadata.getSerializedAfdId(), "Metadata"));
            }

            // Metadata with no payload rows falls back to an empty list, so setPayloads receives
            // an empty or single-entry list, never null.
            for (ProMonitoredMessagePayload payload : proMonitoredMessagePayloadsMap.getOrDefault(proMonitoredMessageMetadata.getId(), Collections.emptyList())) {
                payloads.add(new GeneralShortInfo(payload.getPayloadId(), payload.getCaption()));
            }
            proMonitoredMessageMetadata.setPayloads(payloads);
        }
    }

    /**
     * CPI counterpart of the PRO enrichment: no extra "Metadata" entry, and each entry is labelled
     * with the payload name instead of a caption.
     */
    private void enrichMonitoredMessagesWithCpiPayloadsMetadata(List<MonitoredMessage> monitoredMessages, boolean batchMode) {
        List<String> monitoredMessageMetadataIds = getMonitoredMessageMetadataIds(monitoredMessages);

        List<CpiMonitoredMessagePayload> cpiMonitoredMessagePayloads = cpiMonitoredMessageMetadataDao.selectCpiMonitoredMessagePayloads(monitoredMessageMetadataIds, batchMode);
        Map<String, List<CpiMonitoredMessagePayload>> cpiMonitoredMessagePayloadsMap = Utils.buildMultiValueMapFromList(cpiMonitoredMessagePayloads, CpiMonitoredMessagePayload::getCpiMonitoredMessageMetadataId, cpiMonitoredMessagePayload -> cpiMonitoredMessagePayload);

        for (MonitoredMessage monitoredMessage : monitoredMessages) {
            // Every message returned by the CPI query is expected to carry CPI metadata.
            CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata = (CpiMonitoredMessageMetadata) monitoredMessage.getMonitoredMessageMetadata();

            List<GeneralShortInfo> payloads = new ArrayList<>();

            for (CpiMonitoredMessagePayload payload : cpiMonitoredMessagePayloadsMap.getOrDefault(cpiMonitoredMessageMetadata.getId(), Collections.emptyList())) {
                payloads.add(new GeneralShortInfo(payload.getPayloadId(), payload.getName()));
            }
            cpiMonitoredMessageMetadata.setPayloads(payloads);
        }
    }

    /**
     * Returns one metadata id per message in message order, so every message must carry metadata;
     * an empty message list gives an empty id list.
     */
    private List<String> getMonitoredMessageMetadataIds(List<MonitoredMessage> monitoredMessages) {
        List<String> monitoredMessageMetadataIds = new ArrayList<>();

        for (MonitoredMessage monitoredMessage : monitoredMessages) {
            monitoredMessageMetadataIds.add(monitoredMessage.getMonitoredMessageMetadata().getId());
        }

        return monitoredMessageMetadataIds;
    }

    /**
     * Stores each dependency as given.
     */
    public MonitoredMessageService(
        final IntegrationObjectMonitorDao integrationObjectMonitorDao,
        final MonitoredMessageDao monitoredMessageDao,
        final ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao,
        final CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao,
        final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao,
        final AgentDao agentDao,
        final IntegrationObjectMonitorService integrationObjectMonitorService
    ) {
        this.integrationObjectMonitorDao = integrationObjectMonitorDao;
        this.monitoredMessageDao = monitoredMessageDao;
        this.proMonitoredMessageMetadataDao = proMonitoredMessageMetadataDao;
        this.cpiMonitoredMessageMetadataDao = cpiMonitoredMessageMetadataDao;
        this.cpiMonitoredMessageRunStepDao = cpiMonitoredMessageRunStepDao;
        this.agentDao = agentDao;
        this.integrationObjectMonitorService = integrationObjectMonitorService;
    }
}
