/*
 * Coordinates message polling and payload downloads for integration object monitors and picks the
 * PRO or the CPI service from the agent's platform; any platform other than PRO goes the CPI way.
 * The methods with @Header and @Body take their arguments from a Camel exchange. For one monitor,
 * acquire and release write a busy flag to a cluster-wide Hazelcast map keyed by monitor ID, and
 * the flag stays true until release runs. pollMessages fetches new data and handlePolledMessages
 * stores it and advances the monitor's last polling date. Pending payload downloads are grouped by
 * agent and handed to a Camel route with the same header names that downloadPayloads reads.
 */
package com.garravan.irt.monitoring.service.polling;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.common.model.monitoring.MonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dao.daowrapper.ProMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dto.polling.CpiPollingMessagesResult;
import com.garravan.irt.monitoring.dto.polling.PollingMessagesResult;
import com.garravan.irt.monitoring.dto.polling.ProPollingMessagesResult;
import com.garravan.irt.monitoring.service.IntegrationObjectMonitorService;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PollingService {

    private static final Logger log = LoggerFactory.getLogger(PollingService.class);

    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao;
    private final CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao;
    private final IntegrationObjectMonitorService integrationObjectMonitorService;
    private final ProPollingService proPollingService;
    private final CpiPollingService cpiPollingService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Hands each agent's batch of pending payload downloads to a Camel route.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Holds the map of per-monitor busy flags that all cluster nodes share.
     */
    private final HazelcastInstance hazelcastInstance;

    public PollingService(
        OrganizationDao organizationDao,
        AgentDao agentDao,
        IntegrationObjectMonitorDao integrationObjectMonitorDao,
        ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao,
        CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao,
        IntegrationObjectMonitorService integrationObjectMonitorService,
        ProPollingService proPollingService, CpiPollingService cpiPollingService,
        RequestContextCreationService requestContextCreationService,
        ProducerTemplate producerTemplate,
        HazelcastInstance hazelcastInstance
    ) {
        this.organizationDao = organizationDao;
        this.agentDao = agentDao;
        this.integrationObjectMonitorDao = integrationObjectMonitorDao;
        this.proMonitoredMessageMetadataDao = proMonitoredMessageMetadataDao;
        this.cpiMonitoredMessageMetadataDao = cpiMonitoredMessageMetadataDao;
        this.integrationObjectMonitorService = integrationObjectMonitorService;
        this.proPollingService = proPollingService;
        this.cpiPollingService = cpiPollingService;
        this.requestContextCreationService = requestContextCreationService;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Runs the payload catch-up for each active organization in turn, without batch mode, and with
     * no monitor ID list.
     */
    public void downloadMessagePayloadsOnStartup() {
        log.debug("#downloadMessagesOnStartup");
        boolean batchMode = false;

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            downloadPayloadsWhichWereNotDownloadedBefore(organizationId, batchMode);
        }
    }

    /**
     * Passes null as the monitor ID list.
     */
    private void downloadPayloadsWhichWereNotDownloadedBefore(String organizationId, boolean batchMode) {
        downloadPayloadsWhichWereNotDownloadedBefore(null, organizationId, batchMode);
    }

    /**
     * Merges pending PRO and CPI metadata, groups it by monitor, attaches the loaded monitor to
     * each message, regroups it by agent and sends one route message per agent.
     */
    public void downloadPayloadsWhichWereNotDownloadedBefore(List<String> integrationObjectMonitorIds, String organizationId, boolean batchMode) {
        List<MonitoredMessageMetadata> monitoredMessageMetadataList = new ArrayList<>();
        // Both DAOs are queried whatever the platform, and their results go into one list.
        monitoredMessageMetadataList.addAll(proMonitoredMessageMetadataDao.selectForPayloadDownload(integrationObjectMonitorIds, organizationId, batchMode));
        monitoredMessageMetadataList.addAll(cpiMonitoredMessageMetadataDao.selectForPayloadDownload(integrationObjectMonitorIds, organizationId, batchMode));

        // Builds a map from monitor ID to a list of metadata, with getSelf as the value, so
        // several messages of one monitor share one key.
        Map<String, List<MonitoredMessageMetadata>> integrationObjectMonitorIdToMonitoredMessageMetadataList = Utils.buildMultiValueMapFromList(
            monitoredMessageMetadataList,
            monitoredMessageMetadata -> monitoredMessageMetadata.getMonitoredMessage().getIntegrationObjectMonitorId(),
            MonitoredMessageMetadata::getSelf);
        // An empty map means nothing is pending, so the method returns before it loads any monitor
        // or sends anything.
        if (integrationObjectMonitorIdToMonitoredMessageMetadataList.isEmpty()) {
            return;
        }

        // Monitors are loaded only for the IDs that have pending messages.
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorService.getIntegrationObjectMonitorsByIds(
            new ArrayList<>(integrationObjectMonitorIdToMonitoredMessageMetadataList.keySet()),
            organizationId
        );

        Map<String, List<MonitoredMessageMetadata>> agentIdToMonitoredMessageMetadataList = new HashMap<>();
        for (IntegrationObjectMonitor integrationObjectMonitor : integrationObjectMonitors) {
            // peek sets the monitor on the same metadata objects, so the downstream route can
            // reach the monitor and its agent without loading them again.
            List<MonitoredMessageMetadata> monitoredMessageMetadataListForCurrentIntegrationObjectMonitor =
                integrationObjectMonitorIdToMonitoredMessageMetadataList.get(integrationObjectMonitor.getId()).stream()
                    .peek(monitoredMessageMetadata -> monitoredMessageMetadata.getMonitoredMessage().setIntegrationObjectMonitor(integrationObjectMonitor))
                    .collect(Collectors.toList());
            // Monitors on the same agent add to one list. For example, M1 (3 messages) and M2 (2)
            // on agent A and M3 (1) on agent B give two sends, with 5 and 1 items.
            List<MonitoredMessageMetadata> monitoredMessageMetadataListForCurrentAgent = agentIdToMonitoredMessageMetadataList.computeIfAbsent(
                integrationObjectMonitor.getAgentId(),
                k -> new ArrayList<>()
            );
            monitoredMessageMetadataListForCurrentAgent.addAll(monitoredMessageMetadataListForCurrentIntegrationObjectMonitor);
        }

        for (Map.Entry<String, List<MonitoredMessageMetadata>> entry : agentIdToMonitoredMessageMetadataList.entrySet()) {
            String agentId = entry.getKey();
            List<MonitoredMessageMetadata> monitoredMessageMetadataListWithCommonAgent = entry.getValue();

            // A new header map is built for each agent, and checkMplExistence is always true on
            // this path.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("agentId", agentId);
            headers.put("checkMplExistence", true);

            // A direct endpoint runs in the caller's thread, so each agent's batch is processed
            // before the next one is sent.
            producerTemplate.sendBodyAndHeaders(
                "direct:monitoring/splitMonitoredMessagesRoute",
                monitoredMessageMetadataListWithCommonAgent,
                headers
            );
        }
    }

    /**
     * The callback gets the current flag for the key and the map. HazelcastUtils is given a
     * 10-second wait and two error texts, one for a timeout and one for an interrupt.
     */
    @SuppressWarnings("CDI")
    public void acquireLockForIntegrationObjectMonitor(@Header("integrationObjectMonitorId") String integrationObjectMonitorId) {
        log.debug("#acquireLockForIntegrationObjectMonitor(String integrationObjectMonitorId): {}", integrationObjectMonitorId);
        IMap<String, Boolean> integrationObjectMonitorsMap = hazelcastInstance.getMap("integrationObjectMonitorsMap");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            integrationObjectMonitorsMap,
            integrationObjectMonitorId,
            (isLocked, synchronizedMap) -> {
                // Boolean.TRUE.equals also handles an absent key (null), so a monitor that has
                // never been polled is treated as free.
                if (Boolean.TRUE.equals(isLocked)) {
                    // The exception stops this run and leaves the flag set by the other run
                    // unchanged.
                    throw new ApplicationException(String.format("Integration object monitor with id %s is being processed by another thread now", integrationObjectMonitorId));
                }
                synchronizedMap.put(integrationObjectMonitorId, true);
            },
            10,
            TimeUnit.SECONDS,
            String.format("Couldn't acquire a lock for integrationObjectMonitorsMap key %s while doing acquireLockForIntegrationObjectMonitor. Time elapsed.", integrationObjectMonitorId),
            String.format("Interrupted exception occurred while doing acquireLockForIntegrationObjectMonitor. integrationObjectMonitorId: %s.", integrationObjectMonitorId)
        );
    }

    @SuppressWarnings("CDI")
    public void releaseLockForIntegrationObjectMonitor(@Header("integrationObjectMonitorId") String integrationObjectMonitorId) {
        log.debug("#releaseLockForIntegrationObjectMonitor(String integrationObjectMonitorId): {}", integrationObjectMonitorId);
        IMap<String, Boolean> integrationObjectMonitorsMap = hazelcastInstance.getMap("integrationObjectMonitorsMap");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            integrationObjectMonitorsMap,
            integrationObjectMonitorId,
            (isLocked, synchronizedMap) -> synchronizedMap.put(integrationObjectMonitorId, false),
            10, TimeUnit.SECONDS,
            String.format("Couldn't acquire a lock for integrationObjectMonitorsMap key %s while doing releaseLockForIntegrationObjectMonitor. Time elapsed.", integrationObjectMonitorId),
            String.format("Interrupted exception occurred while doing releaseLockForIntegrationObjectMonitor. integrationObjectMonitorId: %s.", integrationObjectMonitorId)
        );
    }

    /**
     * Loads the monitor and its agent and then delegates by platform. The PRO call gets an extra
     * false flag, which the CPI call does not take.
     */
    public PollingMessagesResult pollMessages(@Header("integrationObjectMonitorId") String integrationObjectMonitorId, @Header("organizationId") String organizationId) {
        log.debug("#pollMessages(String integrationObjectMonitorId, String organizationId): {}, {}", integrationObjectMonitorId, organizationId);
        boolean batchMode = false;

        IntegrationObjectMonitor integrationObjectMonitor = integrationObjectMonitorService.getIntegrationObjectMonitorById(integrationObjectMonitorId, organizationId);
        Agent agent = agentDao.getById(integrationObjectMonitor.getAgentId(), false);
        // Platform.PRO.equals is null-safe, so an agent without a platform goes to the CPI
        // service.
        if (Platform.PRO.equals(agent.getPlatform())) {
            return proPollingService.pollMessages(integrationObjectMonitor, agent, false);
        } else {
            return cpiPollingService.pollMessages(integrationObjectMonitor, agent);
        }
    }

    /**
     * The result's runtime type must match the agent's platform: a PRO agent needs a
     * ProPollingMessagesResult, or the cast throws ClassCastException.
     */
    @Transactional
    @SuppressWarnings("CDI")
    public List<MonitoredMessageMetadata> handlePolledMessages(@Body PollingMessagesResult pollingMessagesResult, @Header("organizationId") String organizationId) {
        // This path runs in batch mode, while the startup and download paths in this class pass
        // false.
        boolean batchMode = true;
        List<MonitoredMessageMetadata> monitoredMessageMetadataList;

        Agent agent = pollingMessagesResult.getAgent();
        if (Platform.PRO.equals(agent.getPlatform())) {
            monitoredMessageMetadataList = proPollingService.handleProPollingMessagesResult((ProPollingMessagesResult) pollingMessagesResult, organizationId, batchMode);
        } else {
            monitoredMessageMetadataList = cpiPollingService.handleCpiPollingMessagesResult((CpiPollingMessagesResult) pollingMessagesResult, organizationId, batchMode);
        }
        IntegrationObjectMonitor integrationObjectMonitor = pollingMessagesResult.getIntegrationObjectMonitor();
        // The polling date advances only after the handler returns. If the handler throws, the
        // date is not updated, so the next poll starts again from the old date.
        integrationObjectMonitor.setLastPollingDate(pollingMessagesResult.getNewLastPollingDate());
        // Runs inside the same @Transactional method as the handler, so the stored messages and
        // the new date are written in one transaction when the call goes through the Spring proxy.
        integrationObjectMonitorDao.update(integrationObjectMonitor, true);
        return monitoredMessageMetadataList;
    }

    /**
     * Handles one metadata item per call. The agent ID and the organization ID come from headers
     * that downloadPayloadsWhichWereNotDownloadedBefore sets.
     */
    @Transactional
    @SuppressWarnings("CDI")
    public void downloadPayloads(
        @Body MonitoredMessageMetadata monitoredMessageMetadata,
        @Header("agentId") String agentId,
        @Header("checkMplExistence") boolean checkMplExistence,
        @Header("organizationId") String organizationId
    ) throws IOException {
        log.debug(
            "#downloadPayloads(MonitoredMessageMetadata monitoredMessageMetadata, String agentId, boolean checkMplExistence, String organizationId): ..., {}, {}, {}",
            agentId,
            checkMplExistence,
            organizationId
        );
        boolean batchMode = false;
        Agent agent = agentDao.getById(agentId, false);
        // Connection properties are built from the agent for every call, but only the PRO branch
        // uses them.
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        // The metadata's runtime type must match the platform, PRO or CPI, or the cast throws.
        if (Platform.PRO.equals(agent.getPlatform())) {
            proPollingService.downloadPayloads((ProMonitoredMessageMetadata) monitoredMessageMetadata, organizationId, connectionProperties);
        } else {
            // The CPI call gets a request context created from the agent and passes
            // checkMplExistence on from the header.
            cpiPollingService.downloadPayloads(
                (CpiMonitoredMessageMetadata) monitoredMessageMetadata,
                checkMplExistence,
                organizationId,
                requestContextCreationService.createRequestContext(agent)
            );
        }
    }
}
