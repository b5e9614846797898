/*
 * Coordinates polling of monitored messages and the download of their payloads, sending each case
 * to the PRO service or, for every other platform, to the CPI service according to the agent's
 * platform. Its Camel bean methods take their inputs from headers and the body. pollMessages
 * fetches new messages for one monitor, and handlePolledMessages stores that result and advances
 * the monitor's last polling date in one transaction. downloadPayloads handles the payloads of a
 * single message. The acquire and release methods keep a per-monitor Boolean flag in the Hazelcast
 * map "integrationObjectMonitorsMap" that refuses a second acquire until release is called.
 * Payloads not downloaded before are regrouped by agent and sent to
 * direct:monitoring/splitMonitoredMessagesRoute, one exchange per agent.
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
    /**
     * PRO-specific polling, result handling and payload download.
     */
    private final ProPollingService proPollingService;
    /**
     * Handles every platform other than PRO.
     */
    private final CpiPollingService cpiPollingService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Sends the per-agent batches of pending metadata into the split route.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only for the monitor lock map.
     */
    private final HazelcastInstance hazelcastInstance;

    public PollingService(
        OrganizationDao organizationDao,
        AgentDao agentDao,
        IntegrationObjectMonitorDao integrationObjectMonitorDao,
        ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao,
        CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao,
        IntegrationObjectMonitorService integrationObjectMonitorService,
        ProPollingService proPollingService,
        CpiPollingService cpiPollingService,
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
     * Has no per-organization catch, so an exception for one organization stops the loop for the
     * ones after it.
     */
    public void downloadMessagePayloadsOnStartup() {
        log.debug("#downloadMessagesOnStartup");
        boolean batchMode = false;
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            downloadPayloadsWhichWereNotDownloadedBefore(organizationId, batchMode);
        }
    }

    private void downloadPayloadsWhichWereNotDownloadedBefore(String organizationId, boolean batchMode) {
        downloadPayloadsWhichWereNotDownloadedBefore(null, organizationId, batchMode);
    }

    /**
     * Collects PRO and CPI metadata pending payload download, groups it by monitor id and loads
     * those monitors. It attaches each monitor to its messages, then regroups by the monitor's
     * agent. For example, m1 and m2 on monitor X and m3 on monitor Y, both monitors of agent A,
     * produce one send with [m1, m2, m3] and agentId A.
     */
    public void downloadPayloadsWhichWereNotDownloadedBefore(List<String> integrationObjectMonitorIds, String organizationId, boolean batchMode) {
        List<MonitoredMessageMetadata> monitoredMessageMetadataList = new ArrayList<>();
        monitoredMessageMetadataList.addAll(
            proMonitoredMessageMetadataDao.selectForPayloadDownload(
                integrationObjectMonitorIds,
                organizationId,
                batchMode
            )
        );
        monitoredMessageMetadataList.addAll(
            cpiMonitoredMessageMetadataDao.selectForPayloadDownload(
                integrationObjectMonitorIds,
                organizationId,
                batchMode
            )
        );

        // The key is each message's integration object monitor id, and the values are the metadata
        // objects themselves, taken via getSelf.
        Map<String, List<MonitoredMessageMetadata>> integrationObjectMonitorIdToMonitoredMessageMetadataList = Utils
            .buildMultiValueMapFromList(
                monitoredMessageMetadataList,
                monitoredMessageMetadata -> {
                    return monitoredMessageMetadata.getMonitoredMessage().getIntegrationObjectMonitorId();
                },
                MonitoredMessageMetadata::getSelf
            );
        // Nothing pending means no monitor lookup and no sends.
        if (integrationObjectMonitorIdToMonitoredMessageMetadataList.isEmpty()) {
            return;
        }
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorService.getIntegrationObjectMonitorsByIds(
            new ArrayList<>(integrationObjectMonitorIdToMonitoredMessageMetadataList.keySet()),
            organizationId
        );
        Map<String, List<MonitoredMessageMetadata>> agentIdToMonitoredMessageMetadataList = new HashMap<>();
        for (IntegrationObjectMonitor integrationObjectMonitor : integrationObjectMonitors) {
            // peek runs for every element because collect consumes the whole stream, so each
            // message ends up carrying its monitor object. Messages whose monitor the service does
            // not return are left out of every send.
            List<MonitoredMessageMetadata> monitoredMessageMetadataListForCurrentIntegrationObjectMonitor
                = integrationObjectMonitorIdToMonitoredMessageMetadataList.get(integrationObjectMonitor.getId())
                .stream()
                .peek(monitoredMessageMetadata -> {
                    monitoredMessageMetadata.getMonitoredMessage().setIntegrationObjectMonitor(integrationObjectMonitor);
                })
                .collect(Collectors.toList());
            // Monitors that share an agent add into the same list, so each agent gets one
            // exchange.
            List<MonitoredMessageMetadata> monitoredMessageMetadataListForCurrentAgent = agentIdToMonitoredMessageMetadataList.computeIfAbsent(
                integrationObjectMonitor.getAgentId(),
                k -> new ArrayList<>()
            );
            monitoredMessageMetadataListForCurrentAgent.addAll(monitoredMessageMetadataListForCurrentIntegrationObjectMonitor);
        }
        for (Map.Entry<String, List<MonitoredMessageMetadata>> entry : agentIdToMonitoredMessageMetadataList.entrySet()) {
            String agentId = entry.getKey();
            List<MonitoredMessageMetadata> monitoredMessageMetadataListWithCommonAgent = entry.getValue();
            // checkMplExistence is always true on this path. downloadPayloads passes it only to
            // the CPI branch.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("agentId", agentId);
            headers.put("checkMplExistence", true);
            producerTemplate.sendBodyAndHeaders(
                "direct:monitoring/splitMonitoredMessagesRoute",
                monitoredMessageMetadataListWithCommonAgent,
                headers
            );
        }
    }

    /**
     * The helper is given the map, the key and a callback with a 10-second wait and messages for
     * timeout and interruption. The callback receives the key's current value: TRUE throws
     * ApplicationException, and a null or FALSE value counts as free and is set to true.
     */
    public void acquireLockForIntegrationObjectMonitor(
        @Header("integrationObjectMonitorId") String integrationObjectMonitorId
    ) {
        log.debug("#acquireLockForIntegrationObjectMonitor(String integrationObjectMonitorId): {}", integrationObjectMonitorId);
        IMap<String, Boolean> integrationObjectMonitorsMap = hazelcastInstance.getMap("integrationObjectMonitorsMap");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            integrationObjectMonitorsMap,
            integrationObjectMonitorId,
            (lockState, synchronizedMap) -> {
                Boolean integrationObjectMonitorIdIsLocked = (Boolean) lockState;
                if (Boolean.TRUE.equals(integrationObjectMonitorIdIsLocked)) {
                    throw new ApplicationException(
                        String.format(
                            "Integration object monitor with id %s is being processed by another thread now",
                            integrationObjectMonitorId
                        )
                    );
                }
                synchronizedMap.put(integrationObjectMonitorId, true);
            },
            10,
            TimeUnit.SECONDS,
            String.format(
                "Couldn't acquire a lock for integrationObjectMonitorsMap key %s while doing acquireLockForIntegrationObjectMonitor. Time elapsed.",
                integrationObjectMonitorId
            ),
            String.format(
                "Interrupted exception occurred while doing acquireLockForIntegrationObjectMonitor. integrationObjectMonitorId: %s.",
                integrationObjectMonitorId
            )
        );
    }

    /**
     * Writes false whatever the current value is, so the entry stays in the map and the next
     * acquire sees it as free. Release is not tied to the thread that acquired.
     */
    public void releaseLockForIntegrationObjectMonitor(
        @Header("integrationObjectMonitorId") String integrationObjectMonitorId
    ) {
        log.debug("#releaseLockForIntegrationObjectMonitor(String integrationObjectMonitorId): {}", integrationObjectMonitorId);
        IMap<String, Boolean> integrationObjectMonitorsMap = hazelcastInstance.getMap("integrationObjectMonitorsMap");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            integrationObjectMonitorsMap,
            integrationObjectMonitorId,
            (lockState, synchronizedMap) -> {
                Boolean integrationObjectMonitorIdIsLocked = (Boolean) lockState;
                synchronizedMap.put(integrationObjectMonitorId, false);
            },
            10,
            TimeUnit.SECONDS,
            String.format(
                "Couldn't acquire a lock for integrationObjectMonitorsMap key %s while doing releaseLockForIntegrationObjectMonitor. Time elapsed.",
                integrationObjectMonitorId
            ),
            String.format(
                "Interrupted exception occurred while doing releaseLockForIntegrationObjectMonitor. integrationObjectMonitorId: %s.",
                integrationObjectMonitorId
            )
        );
    }

    /**
     * Loads the monitor and its agent, then polls through the platform service. Only the PRO call
     * receives batchMode.
     */
    public PollingMessagesResult pollMessages(
        @Header("integrationObjectMonitorId") String integrationObjectMonitorId,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#pollMessages(String integrationObjectMonitorId, String organizationId): {}, {}",
            integrationObjectMonitorId, organizationId
        );
        boolean batchMode = false;
        IntegrationObjectMonitor integrationObjectMonitor = integrationObjectMonitorService.getIntegrationObjectMonitorById(
            integrationObjectMonitorId,
            organizationId
        );
        Agent agent = agentDao.getById(integrationObjectMonitor.getAgentId(), batchMode);
        if (Platform.PRO.equals(agent.getPlatform())) {
            return proPollingService.pollMessages(integrationObjectMonitor, agent, batchMode);
        } else {
            return cpiPollingService.pollMessages(integrationObjectMonitor, agent);
        }
    }

    /**
     * The cast below assumes the body's concrete type matches the agent's platform. A mismatch
     * throws ClassCastException, a runtime exception that rolls the transaction back under
     * Spring's default rules.
     */
    @Transactional
    public List<MonitoredMessageMetadata> handlePolledMessages(
        @Body PollingMessagesResult pollingMessagesResult,
        @Header("organizationId") String organizationId
    ) {
        boolean batchMode = true;
        Agent agent = pollingMessagesResult.getAgent();
        List<MonitoredMessageMetadata> monitoredMessageMetadataList;
        if (Platform.PRO.equals(agent.getPlatform())) {
            monitoredMessageMetadataList = proPollingService.handleProPollingMessagesResult(
                (ProPollingMessagesResult) pollingMessagesResult,
                organizationId,
                batchMode
            );
        } else {
            monitoredMessageMetadataList = cpiPollingService.handleCpiPollingMessagesResult(
                (CpiPollingMessagesResult) pollingMessagesResult,
                organizationId,
                batchMode
            );
        }
        // Runs after the messages are handled and in the same transaction, so a runtime failure in
        // either step also rolls back the new last polling date.
        IntegrationObjectMonitor integrationObjectMonitor = pollingMessagesResult.getIntegrationObjectMonitor();
        integrationObjectMonitor.setLastPollingDate(pollingMessagesResult.getNewLastPollingDate());
        integrationObjectMonitorDao.update(integrationObjectMonitor, batchMode);
        return monitoredMessageMetadataList;
    }

    /**
     * Handles one message per call, with the agent looked up from the agentId header. PRO gets
     * connection properties extracted from the agent. CPI gets a request context created for the
     * agent plus the checkMplExistence flag, although the connection properties are computed in
     * both cases.
     */
    @Transactional
    public void downloadPayloads(
        @Body MonitoredMessageMetadata monitoredMessageMetadata,
        @Header("agentId") String agentId,
        @Header("checkMplExistence") boolean checkMplExistence,
        @Header("organizationId") String organizationId
    ) throws IOException {
        log.debug("#downloadPayloads(MonitoredMessageMetadata monitoredMessageMetadata, String agentId, boolean checkMplExistence, String organizationId): ..., {}, {}, {}",
            agentId, checkMplExistence, organizationId
        );
        boolean batchMode = false;
        Agent agent = agentDao.getById(agentId, batchMode);
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        if (Platform.PRO.equals(agent.getPlatform())) {
            proPollingService.downloadPayloads(
                (ProMonitoredMessageMetadata) monitoredMessageMetadata,
                organizationId,
                connectionProperties
            );
        } else {
            cpiPollingService.downloadPayloads(
                (CpiMonitoredMessageMetadata) monitoredMessageMetadata,
                checkMplExistence,
                organizationId,
                requestContextCreationService.createRequestContext(agent)
            );
        }
    }

}
