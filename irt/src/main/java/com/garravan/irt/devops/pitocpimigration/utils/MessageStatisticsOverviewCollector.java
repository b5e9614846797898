package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.pitocpimigration.dto.ReceiverData;
import com.garravan.irt.pro.messagestatistics.MessageStatisticsQueryClient;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;
import com.garravan.irt.pro.messagestatistics.dto.ResultData;
import com.garravan.irt.pro.messagestatistics.dto.ResultMetadata;
import com.garravan.irt.pro.messagestatistics.dto.TimeIntervalData;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageStatisticsOverviewCollector {

    private static final Logger log = LoggerFactory.getLogger(MessageStatisticsOverviewCollector.class);

    /**
     * Keys of the row maps come from the column names returned by the statistics query, so these
     * strings must match those names exactly; a mismatch makes lookups return null and the filters
     * below throw.
     */
    public static final String SCENARIO_IDENTIFIER = "Scenario Identifier";
    public static final String SENDER_PARTNER = "Sender Partner";
    public static final String SENDER_COMPONENT = "Sender Component";
    public static final String RECEIVER_PARTNER = "Receiver Partner";
    public static final String RECEIVER_COMPONENT = "Receiver Component";
    public static final String INTERFACE = "Interface";
    /**
     * View name passed both when listing monthly intervals and when querying results, so the
     * interval and the data come from the same view.
     */
    public static final String SORTED_BY_SENDER_AND_RECEIVER = "SR_ENTRY_VIEW_XPI";

    private final AgentDao agentDao;

    private final MessageStatisticsQueryClient messageStatisticsQueryClient;

    /**
     * Only these columns are summed when several rows are merged; every other column keeps the
     * value of the first row. Each one's column name must appear in every row, or merging fails on
     * a null value.
     */
    private final List<MigrationOverviewReportColumn> STATISTICS_NUMERICAL_FIELDS = Arrays.asList(
            MigrationOverviewReportColumn.SYSTEM_ERROR,
            MigrationOverviewReportColumn.WAITING,
            MigrationOverviewReportColumn.TO_BE_DELIVERED,
            MigrationOverviewReportColumn.DELIVERING,
            MigrationOverviewReportColumn.HOLDING,
            MigrationOverviewReportColumn.COPIED,
            MigrationOverviewReportColumn.SUCCESSFUL,
            MigrationOverviewReportColumn.CANCELED_WITH_ERRORS
    );

    public MessageStatisticsOverviewCollector(
            final AgentDao agentDao,
            final MessageStatisticsQueryClient messageStatisticsQueryClient
    ) {
        this.agentDao = agentDao;
        this.messageStatisticsQueryClient = messageStatisticsQueryClient;
    }

    /**
     * Builds and returns message statistics for all agents whose IDs are provided in the agentIds parameter.
     *
     * @param agentIds IDs of agents whose message statistics should be returned
     * @param intervalType type of interval used for message statistics: currentMonth or lastMonth
     * @param organizationId ID of organization whose message statistics are requested
     * @return map with agent ID as key and message statistics as value
     */
    public Map<String, List<Map<String, String>>> buildMessageStatistics(
            List<String> agentIds,
            String intervalType,
            String organizationId
    ) {
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap = new HashMap<>();
        // An agent whose query fails with an I/O or URI error is logged and left out of the result
        // instead of aborting the other agents.
        for (String agentId : agentIds) {
            try {
                List<Map<String, String>> messageStatistics = buildMessageStatistics(agentId, intervalType, organizationId);
                // Null means the query produced no usable columns or rows, so the agent gets no
                // entry rather than an empty list.
                if (messageStatistics == null) {
                    continue;
                }
                agentIdToMessageStatisticsMap.put(agentId, messageStatistics);
            } catch (IOException | URISyntaxException e) {
                log.warn("Error when building message statistics for agent: {}: {}", agentId, e.getMessage());
            }
        }
        return agentIdToMessageStatisticsMap;
    }

    /**
     * Builds and returns message statistics for agent with given ID.
     *
     * @param agentId ID of agent whose statistics should be returned
     * @param intervalType type of interval used for message statistics: currentMonth or lastMonth
     * @param organizationId ID of organization whose message statistics are requested
     * @return List of String maps with data for given agent
     * @throws IOException if I/O error occurs
     * @throws URISyntaxException if invalid URL syntax occurs
     */
    public List<Map<String, String>> buildMessageStatistics(String agentId, String intervalType, String organizationId) throws IOException, URISyntaxException {
        // On a missing component or interval this is an empty ResultData, whose null columns and
        // rows make this method return null.
        ResultData resultData = getMessageStatisticsResultData(agentId, organizationId, intervalType);

        List<String> columnNames = resultData.getColumnNames();
        List<List<String>> rowValues = resultData.getRowValues();
        if (columnNames == null || rowValues == null) {
            return null;
        }

        List<Map<String, String>> messageStatistics = new ArrayList<>();
        for (List<String> row : rowValues) {
            Map<String, String> statistics = new HashMap<>();
            // Values are paired with columns by position; a row longer than the column list
            // throws, and a shorter one leaves the trailing columns out of its map.
            for (int i = 0; i < row.size(); i++) {
                statistics.put(columnNames.get(i), row.get(i));
            }
            messageStatistics.add(statistics);
        }
        return messageStatistics;
    }

    /**
     * Filters message statistics using scenario ID, sender and receiver systems retrieved from overview report.
     *
     * @param agentIdToMessageStatisticsMap - map with agentId as a key message statistics for agent as value
     * @param overviewValues values of current overview report row
     * @param agentId id of PI agent
     * @param scenarioId scenario id of current overview report object
     * @param objectType integration object type of analysed object like Channel, Scenario, etc
     * @return optional of map with key - name of column, value is value for column in map;
     *         when several rows match, a "virtual" line with merged numeric values is built
     */
    public Optional<Map<String, String>> filterMessageStatistics(
            Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
            Map<MigrationOverviewReportColumn, String> overviewValues,
            String agentId,
            String scenarioId,
            IntegrationObjectType objectType,
            ProcessingType scenarioType,
            ReceiverData receiverData
    ) {
        List<Map<String, String>> messageStatisticsMapForGivenAgent = agentIdToMessageStatisticsMap.get(agentId);
        // An agent with no statistics yields an empty map rather than an empty Optional, so
        // callers can still read columns and get null.
        Optional<Map<String, String>> statistics = Optional.of(new HashMap<>());
        if (messageStatisticsMapForGivenAgent == null) {
            return statistics;
        }

        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            statistics = filterStatisticsForReceiverDeterminationObjects(overviewValues, messageStatisticsMapForGivenAgent);
        } else {
            List<Map<String, String>> messageStatistics = filterStatisticsByScenarioId(scenarioId, messageStatisticsMapForGivenAgent);

            String objectName = overviewValues.get(MigrationOverviewReportColumn.PI_OBJECT);
            // Expects the object name to hold at least three "|" separated parts, the third being
            // the interface; fewer parts throw ArrayIndexOutOfBoundsException.
            String interfaceName = objectName.split("\\|")[2];

            // With one row for the scenario only the interface is checked; with no rows, or
            // several rows and no scenario type, the empty map stays.
            if (messageStatistics.size() == 1) {
                statistics = correlateBySenderOrReceiverInterface(messageStatistics, interfaceName);
            } else if (messageStatistics.size() > 1 && scenarioType != null) {
                switch (scenarioType) {
                    // For best effort the matched row's sender component must equal the overview
                    // row's receiver system, not its sender system.
                    case BEST_EFFORT:
                        statistics = messageStatistics.stream()
                                .filter(stats -> stats.get(INTERFACE).equals(interfaceName))
                                .filter(stats -> stats.get(SENDER_COMPONENT).equals(overviewValues.get(MigrationOverviewReportColumn.RECEIVER_SYSTEM)))
                                .findAny();
                        break;
                    case EXACTLY_ONCE:
                    case EXACTLY_ONCE_IN_ORDER:
                        statistics = filterStatisticsForEOandEOIOscenarios(
                                overviewValues,
                                receiverData,
                                messageStatistics
                        );
                        break;
                    default:
                        break;
                }
            }
        }
        return statistics;
    }

    /**
     * Gets ResultData object from message statistics results.
     *
     * @param agentId ID of agent whose statistics should be returned
     * @param organizationId ID of organization whose message statistics are requested
     * @param intervalType type of interval used for message statistics: currentMonth or lastMonth
     * @return ResultData object
     * @throws IOException if I/O error occurs
     * @throws URISyntaxException if invalid URL syntax occurs
     */
    private ResultData getMessageStatisticsResultData(String agentId, String organizationId, String intervalType) throws IOException, URISyntaxException {
        // Agent lookup is scoped to the organization, so an agent ID from another organization is
        // not queried.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

        String component = messageStatisticsQueryClient.getPiComponent(connectionProperties);

        ResultData resultData = new ResultData();
        // No component means no query can be built; the empty ResultData signals "no data" to the
        // caller.
        if (component == null) {
            log.warn("No component found for agentId={} when building message statistics.", agentId);
            return resultData;
        }

        Map<String, String> interval = getTimeInterval(connectionProperties, intervalType, component);
        if (interval.isEmpty()) {
            log.warn("Could not get time interval for agentId={} when building message statistics.", agentId);
            return resultData;
        }

        MessageStatisticsQueryResults messageStatisticsQueryResults = messageStatisticsQueryClient.getMessageStatisticsQueryResults(
                connectionProperties, component, SORTED_BY_SENDER_AND_RECEIVER, interval.get("Begin"), interval.get("End"), "true");

        // Result data is returned even when the metadata code is not OK; only a warning is logged.
        resultData = messageStatisticsQueryResults.getResultData();

        ResultMetadata resultMetadata = messageStatisticsQueryResults.getResultMetadata();
        if (!resultMetadata.getCode().equals("OK")) {
            log.warn("Getting statistics for processed messages was unsuccessful. agentId={}, resultCode={}, details={}, text={}",
                    agentId, resultMetadata.getCode(), resultMetadata.getDetails(), resultMetadata.getText());
        }

        return resultData;
    }

    /**
     * Filters message statistics for receiver determination objects by sender/receiver partner/component.
     */
    private Optional<Map<String, String>> filterStatisticsForReceiverDeterminationObjects(Map<MigrationOverviewReportColumn, String> overviewValues,
                                                                                          List<Map<String, String>> messageStatisticsMapForGivenAgent) {
        List<Map<String, String>> statistics = messageStatisticsMapForGivenAgent.stream()
                .filter(statisticsMap -> statisticsMap.get(SCENARIO_IDENTIFIER).isEmpty())
                .filter(statisticsMap -> statisticsMap.get(SENDER_PARTNER).equals(overviewValues.get(MigrationOverviewReportColumn.SENDER_PARTY)))
                .filter(statisticsMap -> statisticsMap.get(SENDER_COMPONENT).equals(overviewValues.get(MigrationOverviewReportColumn.SENDER_SYSTEM)))
                .filter(statisticsMap -> statisticsMap.get(RECEIVER_PARTNER).equals(overviewValues.get(MigrationOverviewReportColumn.RECEIVER_PARTY)))
                .filter(statisticsMap -> statisticsMap.get(RECEIVER_COMPONENT).equals(overviewValues.get(MigrationOverviewReportColumn.RECEIVER_SYSTEM)))
                .collect(Collectors.toList());
        // Several matching rows are merged by summing the counters; zero or one row is returned as
        // is.
        if (statistics.size() > 1) {
            return Optional.of(prepareUnifiedStatistics(statistics));
        }
        return statistics.stream().findFirst();
    }

    /**
     * Builds and returns one statistics map on the basis of several maps.
     * @param messageStatistics list of maps with all the retrieved agent's statistics rows
     */
    private Map<String, String> prepareUnifiedStatistics(List<Map<String, String>> messageStatistics) {
        // Copies the first row so non-numeric columns come from it and the source row is not
        // changed.
        Map<String, String> unifiedMap = new HashMap<>(messageStatistics.get(0));
        for (int i = 1; i < messageStatistics.size(); i++) {
            Map<String, String> currentMap = messageStatistics.get(i);
            for (MigrationOverviewReportColumn column : STATISTICS_NUMERICAL_FIELDS) {
                String columnName = column.getColumnName();
                String oldValueString = unifiedMap.get(columnName);
                String newValueString = currentMap.get(columnName);

                // "-" stands for zero; any other non-numeric text throws NumberFormatException.
                // Example: "-" and "5" give "5", while "-" and "-" stay "-".
                int oldValue = oldValueString.equals("-") ? 0 : Integer.parseInt(oldValueString);
                int newValue = newValueString.equals("-") ? 0 : Integer.parseInt(newValueString);

                // Keeps "-" when both sides are zero so a merged zero looks like an unmerged one.
                String sum = (oldValue == 0 && newValue == 0) ? "-" : String.valueOf(oldValue + newValue);

                unifiedMap.put(columnName, sum);
            }
        }
        return unifiedMap;
    }

    /**
     * Gets time interval for message statistics.
     *
     * @return Map of interval.
     */
    private Map<String, String> getTimeInterval(ConnectionProperties connectionProperties, String intervalType, String component) {
        // Empty map is the failure signal checked by the caller; it stays empty on errors, an
        // unknown interval type, or "lastMonth" with only one interval.
        Map<String, String>  interval = new LinkedHashMap<>();
        try {
            TimeIntervalData timeIntervalData = messageStatisticsQueryClient.getMonthlyTimeIntervals(connectionProperties, component, SORTED_BY_SENDER_AND_RECEIVER);
            List<Map<String, String>> intervals = timeIntervalData.getIntervals();

            if (CollectionUtils.isNotEmpty(intervals)) {
                // Interval list order is taken as newest first: index 0 for the current month,
                // index 1 for the previous one.
                if (intervalType.equals("currentMonth")) {
                    interval = intervals.get(0);
                } else if (intervalType.equals("lastMonth") && intervals.size() > 1) {
                    interval = intervals.get(1);
                }
            }
        } catch (IOException | URISyntaxException e) {
            log.warn("Error when getting time intervals for message statistics: {}", e.getMessage());
        }
        return interval;
    }

    /**
     * Finds and returns message statistics for a specific scenario for exactly once and exactly once in order processing modes.
     *
     * Rows are filtered by the receiver system and by the receiver interfaces of the ICO;
     * several matching rows are merged into one.
     */
    private Optional<Map<String, String>> filterStatisticsForEOandEOIOscenarios(
            Map<MigrationOverviewReportColumn, String> overviewValues,
            ReceiverData receiverData,
            List<Map<String, String>> messageStatistics
    ) {
        Map<String, String> statistics = new HashMap<>();

        // Only the names of the receiver interfaces are compared; their namespaces are ignored.
        List<String> receiverInterfacesForIco = receiverData.getReceiverInterfaces()
                .stream()
                .map(DesignObjectID::getName)
                .collect(Collectors.toList());

        messageStatistics = messageStatistics.stream()
                .filter(stats -> stats.get(RECEIVER_COMPONENT).equals(overviewValues.get(MigrationOverviewReportColumn.RECEIVER_SYSTEM)))
                .filter(stats -> receiverInterfacesForIco.contains(stats.get(INTERFACE)))
                .collect(Collectors.toList());

        // No matching row returns an Optional holding an empty map, not Optional.empty().
        if (messageStatistics.size() > 1) {
            statistics = prepareUnifiedStatistics(messageStatistics);
        } else if (messageStatistics.size() == 1) {
            statistics = messageStatistics.get(0);
        }

        return Optional.of(statistics);
    }

    private List<Map<String, String>> filterStatisticsByScenarioId(String scenarioId, List<Map<String, String>> messageStatistics) {
        return messageStatistics.stream()
                .filter(statistics -> statistics.get(SCENARIO_IDENTIFIER).equals(scenarioId))
                .collect(Collectors.toList());
    }

    private Optional<Map<String, String>> correlateBySenderOrReceiverInterface(
            List<Map<String, String>> messageStatistics,
            String senderOrReceiverInterface
    ) {
        return messageStatistics.stream()
                .filter(stats -> stats.get(INTERFACE).equals(senderOrReceiverInterface))
                .findAny();
    }
}
