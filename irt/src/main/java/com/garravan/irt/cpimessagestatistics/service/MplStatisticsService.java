/*
 * Collects and serves statistics on message processing logs for agents on the CPI platform. A
 * Camel route created at startup calls collectMplStatisticsForAllOrganizations by bean name; that
 * method walks every active organization's CPI agents, takes a per-agent lock and hands each agent
 * to the processor. The read methods first check that the agent belongs to the caller's
 * organization. They then load stored statistics and gap records for a UTC-converted time range
 * and return them either as a response object or as a semicolon-separated CSV byte array. Other
 * methods read or change each agent's statistics config, whose locked flags are cleared when the
 * service starts.
 */
package com.garravan.irt.cpimessagestatistics.service;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.constants.MplStatisticsConstants;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsConfigDao;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsDao;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsGapDao;
import com.garravan.irt.cpimessagestatistics.domain.MplStatisticsProcessor;
import com.garravan.irt.cpimessagestatistics.domain.concurrency.locks.MplLocker;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplAccumulator;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplStatisticsConverter;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsConfigDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsRequestDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsResponse;
import com.garravan.irt.cpimessagestatistics.dto.MplTimeRangeResponse;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.opencsv.CSVWriter;
import com.opencsv.ICSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Camel route in createMessageProcessingLogsStatisticsRouter finds this bean by the name
 * "mplStatisticsService", which is Spring's default name for this class, so renaming the class or
 * giving the bean another name breaks the scheduled collection.
 */
@Slf4j
@Service
public class MplStatisticsService {

    /**
     * Column order must match the order of values built for each row in
     * prepareMplStatisticsAndGapsToCsv; AVG_COMPUTATION_TIME comes from createAvgComputationTime.
     */
    private static final String[] HEADERS_MPL_STATISTICS = new String[]{"IFLOW_NAME", "SENDER", "RECEIVER", "AVG_COMPUTATION_TIME", "SUCCESS", "FAILED", "OTHER", "RETRY"};
    private static final String[] HEADERS_MPL_STATISTICS_GAP = new String[]{"DATE_FROM", "DATE_TO"};

    /**
     * Read only in initialize: when false, no route is created and no locked configs are reset at
     * startup.
     */
    @Value("${irt.cpi-message-statistics.scheduler-enabled}")
    private boolean schedulerEnabled;

    private final AgentDao agentDao;
    private final CamelContext camelContext;
    private final OrganizationDao organizationDao;
    private final MplStatisticsDao mplStatisticsDao;
    private final MplStatisticsGapDao mplStatisticsGapDao;
    private final MplStatisticsConfigDao mplStatisticsConfigDao;
    private final MplLocker mplLocker;
    private final MplStatisticsProcessor mplStatisticsProcessor;

    public MplStatisticsService(final AgentDao agentDao,
                                final CamelContext camelContext,
                                final OrganizationDao organizationDao,
                                final MplStatisticsDao mplStatisticsDao,
                                final MplStatisticsGapDao mplStatisticsGapDao,
                                final MplStatisticsConfigDao mplStatisticsConfigDao,
                                final MplLocker mplLocker,
                                final MplStatisticsProcessor mplStatisticsProcessor) {
        this.agentDao = agentDao;
        this.camelContext = camelContext;
        this.organizationDao = organizationDao;
        this.mplStatisticsDao = mplStatisticsDao;
        this.mplStatisticsGapDao = mplStatisticsGapDao;
        this.mplStatisticsConfigDao = mplStatisticsConfigDao;
        this.mplLocker = mplLocker;
        this.mplStatisticsProcessor = mplStatisticsProcessor;
    }

    /**
     * Batch mode is fixed to true for the whole run. Each organization and each agent has its own
     * try block, so one failure is logged and the loop moves on to the rest.
     */
    public void collectMplStatisticsForAllOrganizations() {
        boolean batchMode = true;

        List<String> organizationIds = this.organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                // Only CPI agents are searched; agents on other platforms are never processed
                // here.
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));

                List<Agent> agents = this.agentDao.searchByCriteria(agentSearchCriteria, batchMode);

                for (Agent agent : agents) {
                    // The flag records whether this iteration holds the lock, so the finally block
                    // releases only a lock it acquired. If tryAcquireLockIfEnabled returns false
                    // or throws, nothing is released.
                    boolean lockAcquired = false;
                    try {
                        if (this.mplLocker.tryAcquireLockIfEnabled(agent, batchMode)) {
                            lockAcquired = true;
                            this.mplStatisticsProcessor.processMplStatisticsPerAgent(agent, batchMode);
                        }
                    } catch (Exception e) {
                        // Only the message is logged, not the stack trace. The lock is still
                        // released in the finally block below.
                        log.error("Error processing agent with ID {}: {}", agent.getSystemId(), e.getMessage());
                    } finally {
                        if (lockAcquired) {
                            this.mplLocker.releaseLock(agent, batchMode);
                        }
                    }
                }
            } catch (Exception e) {
                // Catches failures of the agent search itself; failures of individual agents are
                // already caught inside the inner loop.
                log.error("Error processing organization with ID {}: {}", organizationId, e.getMessage());
            }
        }
    }

    public void initializeMPLStatisticsRouter() {
        // Removing any existing route first means a second call does not try to register a second
        // route with the same id. cancelScheduling is outside the try block below, so its
        // ApplicationException reaches the caller.
        cancelScheduling();

        try {
            this.camelContext.addRoutes(createMessageProcessingLogsStatisticsRouter());
        } catch (Exception e) {
            // A failure to add the route is only logged, so the caller cannot tell whether
            // scheduling is active.
            log.error("Cannot create MPL router: ", e);
        }
    }


    /**
     * Returns the stored statistics and gaps for the requested agent, time range and time unit. It
     * throws ApplicationException before any data is read if the agent is not found in the given
     * organization.
     */
    @Transactional
    public MplStatisticsResponse createMessageProcessingLogsStatisticsOverview(
            MplStatisticsRequestDto mplStatisticsRequestDto,
            String organizationId,
            boolean batchMode
    ) {
        log.debug("#createMessageProcessingLogsStatisticsOverview: mplStatisticsRequest={}, organizationId={}, batchMode={}", mplStatisticsRequestDto, organizationId, batchMode);

        checkIfAgentBelongsToOrganization(mplStatisticsRequestDto.getAgentId(), organizationId, batchMode);

        List<MplStatistics> existingMplStatistics = retrieveMessageLogsForSpecificTimeRange(mplStatisticsRequestDto, batchMode);
        List<MplStatisticsDto> mplStatisticsDtos = new ArrayList<>();
        // When nothing is stored, the response carries an empty list rather than the converter's
        // output.
        if (CollectionUtils.isNotEmpty(existingMplStatistics)) {
            mplStatisticsDtos = MplStatisticsConverter.mapMplStatisticsToMplStatisticsDto(existingMplStatistics);
        }

        // The request's Date values are turned into UTC wall-clock LocalDateTime values, matching
        // the conversion in retrieveMessageLogsForSpecificTimeRange, so statistics and gaps are
        // queried over the same range.
        List<MplStatisticsGap> mplStatisticsGaps = this.mplStatisticsGapDao.retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(
                LocalDateTime.ofInstant(mplStatisticsRequestDto.getDateFrom().toInstant(), ZoneId.of("UTC")),
                LocalDateTime.ofInstant(mplStatisticsRequestDto.getDateTo().toInstant(), ZoneId.of("UTC")),
                mplStatisticsRequestDto.getAgentId(),
                batchMode
        );

        return new MplStatisticsResponse(
                mplStatisticsDtos,
                MplStatisticsConverter.mapMplStatisticsGapToMplStatisticsGapDto(mplStatisticsGaps),
                CollectionUtils.isNotEmpty(mplStatisticsGaps)
        );
    }

    /**
     * Runs the same ownership check and the same statistics and gap queries as the overview, but
     * returns the rows as UTF-8 CSV bytes from prepareMplStatisticsAndGapsToCsv.
     */
    @Transactional
    public byte[] createCsvReport(
            MplStatisticsRequestDto mplStatisticsRequestDto,
            String organizationId,
            boolean batchMode) throws IOException {

        log.debug("#createCsvReport: mplStatisticsRequest={}, organizationId={}, batchMode={}", mplStatisticsRequestDto, organizationId, batchMode);
        checkIfAgentBelongsToOrganization(mplStatisticsRequestDto.getAgentId(), organizationId, batchMode);

        List<MplStatistics> existingMplStatistics = retrieveMessageLogsForSpecificTimeRange(mplStatisticsRequestDto, batchMode);

        List<MplStatisticsGap> mplStatisticsGaps = this.mplStatisticsGapDao.retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(
                LocalDateTime.ofInstant(mplStatisticsRequestDto.getDateFrom().toInstant(), ZoneId.of("UTC")),
                LocalDateTime.ofInstant(mplStatisticsRequestDto.getDateTo().toInstant(), ZoneId.of("UTC")),
                mplStatisticsRequestDto.getAgentId(),
                batchMode
        );

        return prepareMplStatisticsAndGapsToCsv(existingMplStatistics, mplStatisticsGaps);
    }

    public byte[] prepareMplStatisticsAndGapsToCsv(
            List<MplStatistics> mplStatistics,
            List<MplStatisticsGap> mplStatisticsGaps
    ) throws IOException {
        log.debug("#prepareMplStatisticsAndGapsToCsv: mplStatistics={}, mplStatisticsGaps={}", mplStatistics, mplStatisticsGaps);
        StringWriter stringWriter = new StringWriter();
        // Fields are separated by ';', are never wrapped in quotes, use '|' as the escape
        // character and end each row with "\n".
        try (CSVWriter csvWriter = new CSVWriter(stringWriter, ';', ICSVWriter.NO_QUOTE_CHARACTER, '|', "\n")) {

            csvWriter.writeNext(HEADERS_MPL_STATISTICS);

            for (MplStatistics mplStats : mplStatistics) {
                // For example, an aggregated time of 900 with 2 successes, 1 failure and 0 other
                // gives "300". Retries are left out of the divisor.
                String avgComputationTime = createAvgComputationTime(mplStats);
                String[] mplStatsData = new String[]{
                        mplStats.getIflowName(),
                        mplStats.getSender(),
                        mplStats.getReceiver(),
                        avgComputationTime,
                        String.valueOf(mplStats.getSuccess()),
                        String.valueOf(mplStats.getFailed()),
                        String.valueOf(mplStats.getOther()),
                        String.valueOf(mplStats.getRetry())
                };
                csvWriter.writeNext(mplStatsData);
            }

            // With no gaps, the output ends after the statistics rows and the TIME GAPS section is
            // omitted entirely.
            if (CollectionUtils.isEmpty(mplStatisticsGaps)) {
                return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
            }

            // A one-field empty row, then a title row, then the gap headers, so the gap table
            // reads as a separate section below the statistics.
            csvWriter.writeNext(new String[]{""});
            csvWriter.writeNext(new String[]{"TIME GAPS"});
            csvWriter.writeNext(HEADERS_MPL_STATISTICS_GAP);

            for (MplStatisticsGap mplStatisticsGap : mplStatisticsGaps) {
                // Gap times are stored as UTC LocalDateTime values; they are turned back into
                // instants as UTC, but Date.toString prints them in the JVM's default time zone.
                String[] mplStatisticsGapsData = new String[]{
                        Date.from(mplStatisticsGap.getDateFrom().toInstant(ZoneOffset.UTC)).toString(),
                        Date.from(mplStatisticsGap.getDateTo().toInstant(ZoneOffset.UTC)).toString()
                };
                csvWriter.writeNext(mplStatisticsGapsData);
            }
        }

        return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the time ranges a client can filter by. The yearly list reaches back to the oldest
     * yearly statistics record stored for the agent.
     */
    public MplTimeRangeResponse getTimestampsFilter(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getTimestampsFilter: agentId={}, organizationId={}, batchMode={}", agentId, organizationId, batchMode);

        checkIfAgentBelongsToOrganization(agentId, organizationId, batchMode);

        MplStatistics mplStatistics = this.mplStatisticsDao.retrieveOldestMplStatisticsByAgentId(agentId, TimeUnit.YEARLY, batchMode);

        // With no yearly record, or one with no start date, the current UTC time is used, so the
        // yearly intervals start from now.
        LocalDateTime oldestMplStatistics = mplStatistics == null || mplStatistics.getDateRangeFrom() == null ? LocalDateTime.now(Clock.systemUTC()) : mplStatistics.getDateRangeFrom();

        MplTimeRangeResponse mplTimeRangeResponse = new MplTimeRangeResponse();
        MplAccumulator mplAccumulator = new MplAccumulator(
                MplAccumulator.generateHourlyUnitRangeForTimestampsFilter(),
                MplAccumulator.generateDailyUnitRangeForTimestampsFilter(),
                MplAccumulator.generateWeeklyUnitRangeForTimestampsFilter(),
                MplAccumulator.generateMonthlyUnitRangeForTimeStampsFilter(),
                MplAccumulator.generateIntervalsFromYearToNowForFilter(oldestMplStatistics)
        );
        mplTimeRangeResponse.setMplStatisticsTimeUnits(mplAccumulator.createTimestampsFilter());
        return mplTimeRangeResponse;
    }

    /**
     * Returns null rather than throwing when the agent exists but has no statistics config.
     */
    public MplStatisticsConfigDto getMplStatisticsConfig(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getMplStatisticsConfig: agentId={}, organizationId={}, batchMode={}", agentId, organizationId, batchMode);
        checkIfAgentBelongsToOrganization(agentId, organizationId, batchMode);

        MplStatisticsConfig mplStatisticsConfig = this.mplStatisticsConfigDao.retrieveMplStatsConfigByAgentId(agentId, batchMode);
        if (!Optional.ofNullable(mplStatisticsConfig).isPresent()) {
            return null;
        }

        return createMplStatisticsConfig(mplStatisticsConfig);
    }

    /**
     * The ownership check runs first, so an agent from another organization throws
     * ApplicationException and its config is not changed.
     */
    public void updateEnabledStatisticsConfig(boolean enabled, String agentId, String organizationId, boolean batchMode) {
        log.debug("#updateEnabledStatisticsConfig: enabled={}, agentId={}, organizationId={}, batchMode={}", enabled, agentId, organizationId, batchMode);

        checkIfAgentBelongsToOrganization(agentId, organizationId, batchMode);
        this.mplStatisticsConfigDao.updateEnabledByAgentId(enabled, agentId, batchMode);
    }

    /**
     * Produces "message-statistics-overview-" followed by the date as yyyyMMdd and the time as
     * HHmmss, with no file extension. Unlike the UTC-based queries, it uses the system default
     * time zone.
     */
    public String createCsvFileName() {
        LocalDateTime now = LocalDateTime.now();

        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HHmmss");

        String datePart = now.format(dateFormatter);
        String timePart = now.format(timeFormatter);

        return String.format("message-statistics-overview-%s-%s", datePart, timePart);
    }

    private String createAvgComputationTime(MplStatistics mplStats) {
        // The mixed ternary yields either a number or the string "N/A", which String.valueOf turns
        // into text. "N/A" is used when success, failed and other are all zero, which avoids
        // dividing by zero.
        return String.valueOf(mplStats.getSuccess() + mplStats.getFailed() + mplStats.getOther() != 0 ? (mplStats.getAggregatedComputationTime() / (mplStats.getSuccess() + mplStats.getFailed() + mplStats.getOther())) : "N/A");
    }

    /**
     * Copies only the enabled, locked and agent id values into the DTO.
     */
    private MplStatisticsConfigDto createMplStatisticsConfig(MplStatisticsConfig mplStatistics) {
        MplStatisticsConfigDto mplStatisticsConfigDto = new MplStatisticsConfigDto();
        mplStatisticsConfigDto.setEnabled(mplStatistics.isEnabled());
        mplStatisticsConfigDto.setLocked(mplStatistics.isLocked());
        mplStatisticsConfigDto.setAgentId(mplStatistics.getAgentId());
        return mplStatisticsConfigDto;
    }

    /**
     * New configs start enabled and unlocked. No ownership check is made here, so callers must
     * pass an agent id they have already validated.
     */
    public void createStatisticsConfig(String agentId, boolean batchMode) {
        MplStatisticsConfig mplStatisticsConfig = new MplStatisticsConfig();
        mplStatisticsConfig.setAgentId(agentId);
        mplStatisticsConfig.setEnabled(true);
        mplStatisticsConfig.setLocked(false);
        this.mplStatisticsConfigDao.insert(mplStatisticsConfig, batchMode);
    }

    /**
     * Used as a guard by every public method that takes an organization id. A null lookup result
     * is turned into an ApplicationException naming the agent id.
     */
    private void checkIfAgentBelongsToOrganization(String agentId, String organizationId, boolean batchMode) {
        Agent targetAgent = this.agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);

        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
    }

    /**
     * Runs once after injection. Every exception is caught and logged, so a failure here does not
     * stop the application from starting but leaves collection unscheduled.
     */
    @PostConstruct
    private void initialize() {
        try {
            if (!this.schedulerEnabled) {
                return;
            }

            // Startup works outside batch mode, unlike the scheduled collection, which uses batch
            // mode.
            boolean batchMode = false;
            List<MplStatisticsConfig> mplStatisticsConfigs = this.mplStatisticsConfigDao.retrieveMplStatsForAllAgentsAndOrganizations(batchMode);
            List<MplStatisticsConfig> mplStatisticsConfigsWithNotDefaultLock = mplStatisticsConfigs.stream()
                    .filter(MplStatisticsConfig::isLocked)
                    .collect(Collectors.toList());

            // release locks that are still set when the service starts
            mplStatisticsConfigsWithNotDefaultLock.forEach(mplStatsConfig -> this.mplStatisticsConfigDao.updateLock(false, mplStatsConfig.getAgentId(), batchMode));

            // Locks are cleared before the route is created, so the first scheduled run does not
            // find agents still marked as locked.
            initializeMPLStatisticsRouter();

        } catch (Exception e) {
            log.error("Cannot initialize Mpl Scheduler Route  {}", e.getMessage());
        }

    }

    private List<MplStatistics> retrieveMessageLogsForSpecificTimeRange(
            MplStatisticsRequestDto mplStatisticsRequestDto,
            boolean batchMode
    ) {
        // Interprets the request Date as an instant and takes its UTC wall-clock time, since
        // stored ranges are compared as LocalDateTime values.
        LocalDateTime dateFrom = mplStatisticsRequestDto.getDateFrom()
                .toInstant()
                .atZone(ZoneOffset.UTC)
                .toLocalDateTime();

        LocalDateTime dateTo = mplStatisticsRequestDto.getDateTo()
                .toInstant()
                .atZone(ZoneOffset.UTC)
                .toLocalDateTime();

        // The request's time unit selects which stored granularity is returned; the gap query in
        // the callers does not filter by time unit.
        return this.mplStatisticsDao.retrieveMplsStatisticsBetweenSpecificTimeRangeAndByAgentId(
                dateFrom,
                dateTo,
                mplStatisticsRequestDto.getAgentId(),
                mplStatisticsRequestDto.getTimeUnit(),
                batchMode
        );
    }

    private RouteBuilder createMessageProcessingLogsStatisticsRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                String routeId = MplStatisticsConstants.CoreRoutes.MPL_STATS_CONFIG_ROUTE.routeId;
                String sourceChannel = MplStatisticsConstants.CoreRoutes.MPL_STATS_CONFIG_ROUTE.sourceChannel;
                int order = MplStatisticsConstants.CoreRoutes.MPL_STATS_CONFIG_ROUTE.order;

                // Each message arriving on the configured source channel invokes
                // collectMplStatisticsForAllOrganizations on the Spring bean by name; startupOrder
                // fixes this route's place among the context's routes at startup.
                from(sourceChannel).routeId(routeId).startupOrder(order)
                        .log(LoggingLevel.DEBUG, log, "Start cpi statistics storing")
                        .bean("mplStatisticsService", "collectMplStatisticsForAllOrganizations")
                        .end();
            }
        };
    }

    /**
     * Shuts down the collection route in three steps: purge its queue, stop it with a 60-second
     * timeout, then remove it. Stopping before removal is needed because Camel removes only
     * stopped routes. Any failure is rethrown as ApplicationException.
     */
    private void cancelScheduling() {
        try {
            String routeId = MplStatisticsConstants.CoreRoutes.MPL_STATS_CONFIG_ROUTE.routeId;
            // A missing route is not an error, so the first initialization goes straight on to
            // adding the route.
            if (this.camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }

            SchedulerUtils.purgeQueue(this.camelContext, this.camelContext.getEndpointRegistry(), MplStatisticsConstants.CoreRoutes.MPL_STATS_CONFIG_ROUTE.routeId);
            this.camelContext.getRouteController().stopRoute(routeId, 60L, java.util.concurrent.TimeUnit.SECONDS);

            boolean removeResult = this.camelContext.removeRoute(routeId);
            if (!removeResult) {
                // Thrown inside the try block, so it is caught below and wrapped in an
                // ApplicationException.
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so code further up still sees that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            log.error("InterruptedException occurred while canceling scheduling", ex);
            throw new ApplicationException("InterruptedException occurred while canceling scheduling", ex);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }
}
