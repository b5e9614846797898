/*
 * Finds the root adapter-framework message entries on a monitored system that belong to an
 * integration object and wraps each one as a message group lookup result. The object's scenario
 * processing type picks a search strategy. Each strategy drives the shared paginated lookup: it
 * queries the message monitor page by page and filters out testing-tool and test-prefixed entries,
 * child entries and entries the message entries cache marks as already processed. Some strategies
 * also re-fetch root entries by id in batches. A caller-supplied counter totals the
 * already-processed entries across all searches, and a caller-supplied list collects
 * human-readable progress lines.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.dto.response.LookupMessageGroupsResponse;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.service.polling.MessageEntriesCache;
import com.garravan.irt.service.polling.pi.dto.MessageGroupLookupResult;
import com.garravan.irt.service.polling.pi.utils.AdapterFrameworkDataUtils;
import com.garravan.irt.util.ProIcoOptionsResolver;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PiMessageRootMessagesFinder {

    private static final Logger log = LoggerFactory.getLogger(PiMessageRootMessagesFinder.class);
    /**
     * Messages whose id, parent id or reference id starts with this prefix are treated as test
     * messages and dropped by the two additional filters near the end of the class.
     */
    private static final String GARRAVAN_TEST_MESSAGE_ID_PREFIX = "f10af";
    /**
     * Renders the date bounds in progress log lines; FastDateFormat is thread-safe, so one shared
     * instance serves concurrent lookups on this singleton service.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Loads the integration object by id in the public entry point.
     */
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;

    /**
     * Every remote query goes through this client, both the paginated date-range searches and the
     * by-id fetches.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    /**
     * Supplies the earliest searchable date and answers whether a root id was already processed.
     */
    private final MessageEntriesCache messageEntriesCache;

    /**
     * Validates the request, loads the integration object and runs the lookup against the object's
     * own agent. It then bundles the results, the number of entries skipped as already processed
     * and the progress lines into one response. The dateTo argument may be null, and it is passed
     * unchanged into the paginated search.
     */
    public LookupMessageGroupsResponse lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount(
        String integrationObjectId,
        String organizationId,
        Date dateFrom,
        Date dateTo, //nullable
        int maxRootMessagesToFetch
    ) {
        log.debug("lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount: integrationObjectId: {}, organizationId: {}, dateFrom: {}, dateTo: {}, maxRootMessagesToFetch: {}", integrationObjectId, organizationId, dateFrom, dateTo, maxRootMessagesToFetch);
        // Passed negated into the validator, so the validator is built with its second flag true.
        boolean batchMode = false;
        Validator<IllegalArgumentException> requestValidator = new Validator<>(
            IllegalArgumentException::new,
            !batchMode,
            "Couldn't lookup message groups: "
        );

        requestValidator.requireObjectIsNotNull(integrationObjectId, "integration object id must be defined");
        requestValidator.requireObjectIsNotNull(dateFrom, "dateFrom must be defined");
        // Raises the collected argument errors before any remote call, so a null dateFrom never
        // reaches the date clamping in lookupMessageGroups.
        requestValidator.throwIfAtLeastOneErrorRegistered();

        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(integrationObjectId, organizationId, true, false);
        requestValidator.requireObjectIsNotNull(integrationObject, String.format("Integration object wasn't found by id %s", integrationObjectId));

        // Mutable so that every nested lookupAfds call can add its skipped count to the same
        // total.
        MutableInt alreadyProcessedMessagesCount = new MutableInt(0);
        List<String> progressLogs = new ArrayList<>();

        List<MessageGroupLookupResult> messageGroupLookupResults = lookupMessageGroups(
            alreadyProcessedMessagesCount,
            integrationObject,
            integrationObject.getAgent(),
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            progressLogs
        );

        return new LookupMessageGroupsResponse(messageGroupLookupResults, alreadyProcessedMessagesCount.getValue(), progressLogs);
    }

    public List<MessageGroupLookupResult> lookupMessageGroups(
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        List<String> progressLogs
    ) {
        // Convenience overload for callers that need no already-processed total; the counter it
        // creates is discarded.
        return lookupMessageGroups(new MutableInt(0), integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs);
    }

    /**
     * Clamps dateFrom to the cache's left bound and then dispatches on the scenario processing
     * type. Exactly-once types use the asynchronous search, choosing the splitter variant when the
     * test configuration runs on the sender scenario. Best effort uses the synchronous search, and
     * the bridge types use the bridge search. For UNDEFINED it runs the bridge search when the
     * object is part of a bridge scenario; otherwise it runs the matching asynchronous search and
     * then the synchronous one, merging both.
     */
    public List<MessageGroupLookupResult> lookupMessageGroups(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        List<String> progressLogs
    ) {
        log.debug("Started lookup of message groups for object {} on agent {}. Date range filter: from {} to {}. Max messages to fetch: {}", integrationObject.getTitle(), agent, dateFrom, dateTo, maxRootMessagesToFetch);
        Date leftBoundDate = MessageEntriesCache.getLeftBoundDate();
        // Entries older than the cache's left bound are not searched. For example, a dateFrom
        // earlier than that bound is replaced by the bound itself.
        if (dateFrom.before(leftBoundDate)) {
            log.debug("dateFrom value {} will be changed to {}", dateFrom, leftBoundDate);
            dateFrom = leftBoundDate;
        }

        ProIntegrationObjectData proIntegrationObjectData = (ProIntegrationObjectData) integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        ProcessingType scenarioProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
        // A test configuration that runs on the sender scenario is taken to mean the scenario has
        // a splitter; a null test configuration means no splitter.
        boolean isScenarioWithEdiSplitter = integrationObject.getTestConfiguration() != null && integrationObject.getTestConfiguration().isRunOnSenderScenario();

        log.debug("{}: {}{}", integrationObject.getTitle(), scenarioProcessingType, isScenarioWithEdiSplitter ? ", has EDI splitter" : "");

        switch (scenarioProcessingType) {
            case EXACTLY_ONCE:
            case EXACTLY_ONCE_IN_ORDER:
                if (isScenarioWithEdiSplitter) {
                    return lookupForAsyncWithSplitter(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs);
                } else {
                    return lookupForAsyncWithoutSplitter(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs);
                }
            case BEST_EFFORT:
                return lookupForSync(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs);
            case ASYNC_SYNC_BRIDGE_EO:
            case ASYNC_SYNC_BRIDGE_EOIO:
                return lookupForAsyncSyncBridge(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs);
            case UNDEFINED:
                // A LinkedHashSet keeps the first-found order while merging the asynchronous and
                // synchronous results, and it collapses elements that MessageGroupLookupResult's
                // equals treats as the same.
                Set<MessageGroupLookupResult> messageGroupLookupResults = new LinkedHashSet<>();
                if (proIntegrationObjectData.isPartOfTheBridgeScenario()) {
                    messageGroupLookupResults.addAll(lookupForAsyncSyncBridge(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs));
                } else {
                    if (isScenarioWithEdiSplitter) {
                        messageGroupLookupResults.addAll(lookupForAsyncWithSplitter(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs));
                    } else {
                        messageGroupLookupResults.addAll(lookupForAsyncWithoutSplitter(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs));
                    }
                    messageGroupLookupResults.addAll(lookupForSync(alreadyProcessedMessagesCount, integrationObject, agent, dateFrom, dateTo, maxRootMessagesToFetch, progressLogs));
                }
                return new ArrayList<>(messageGroupLookupResults);
            default:
                throw new IllegalArgumentException("Unsupported scenario type: " + scenarioProcessingType);
        }
    }

    /**
     * Searches the sender side by component and interface, keeping only root entries and checking
     * the cache by message id. If nothing remains, it retries with a sender-side search by
     * component only, depending on the resolved staging options. The retry replaces the first
     * result rather than adding to it, but both passes add to the shared already-processed
     * counter.
     */
    private List<MessageGroupLookupResult> lookupForAsyncWithoutSplitter(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        List<String> progressLogs
    ) {
        progressLogs.add("Call lookupForAsyncWithoutSplitter");
        List<MessageGroupLookupResult> messageGroupLookupResults;
        messageGroupLookupResults = lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
            true,
            afdWhoseMessageIdAndParentIdIsNotTestMessage(),
            AdapterFrameworkIrtData::getMessageId,
            progressLogs

        ).stream().map(this::mapToMessageGroupLookupResults).collect(Collectors.toList());

        String stagingOptions = ProIcoOptionsResolver.resolveStagingOptions(agent, integrationObject.getProIntegrationObjectData());
        // The retry runs only on an empty first result, and then only when the staging options are
        // null, contain "AM=3" or "VO=3", or contain neither "BI=3" nor "MS=3".
        if (messageGroupLookupResults.isEmpty() && (stagingOptions == null
            || stagingOptions.contains("AM=3")
            || stagingOptions.contains("VO=3")
            || !stagingOptions.contains("BI=3") && !stagingOptions.contains("MS=3"))) {
            progressLogs.add("Additional search by component on sender side");
            messageGroupLookupResults = lookupAfds(
                alreadyProcessedMessagesCount,
                integrationObject,
                agent,
                dateFrom,
                dateTo,
                maxRootMessagesToFetch,
                AfdSearchDirection.COMPONENT_ON_SENDER_SIDE,
                true,
                afdWhoseMessageIdAndParentIdIsNotTestMessage(),
                AdapterFrameworkIrtData::getMessageId,
                progressLogs

            ).stream().map(this::mapToMessageGroupLookupResults).collect(Collectors.toList());
        }

        return messageGroupLookupResults;
    }

    /**
     * Searches the sender side for entries that carry a reference id and collects the distinct
     * reference ids. It then fetches the entries with those ids and treats them as the roots.
     * Non-root filtering is off here because the roots come from the reference ids, and the cache
     * check uses the reference id through the id fetcher.
     */
    private List<MessageGroupLookupResult> lookupForAsyncWithSplitter(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        List<String> progressLogs
    ) {
        progressLogs.add("Call lookupForAsyncWithSplitter");
        // Computed once and reused for the by-id fetch after the paginated search.
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        List<String> rootAfdIds = lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
            false,
            afdThatHasNotNullRefIdThatIsNotTestMessage(),
            AdapterFrameworkIrtData::getReferenceId,
            progressLogs
        ).stream()
            .map(AdapterFrameworkIrtData::getReferenceId)
            .distinct()
            .collect(Collectors.toList());

        // The number of fetched roots depends on what the monitor returns for the ids, so it can
        // differ from the number of distinct reference ids.
        return fetchAfdByIds(connectionProperties, rootAfdIds).stream()
            .map(this::mapToMessageGroupLookupResults)
            .collect(Collectors.toList());
    }

    /**
     * Searches the receiver side by the header values and resolves distinct reference ids into
     * root entries by id, as the splitter variant does. When that yields no groups and the agent
     * allows entries with wrong statuses for inbound messages, it falls back to one receiver-side
     * search per outbound processing entry. It collects the message ids found there and fetches
     * those entries as roots.
     */
    private List<MessageGroupLookupResult> lookupForSync(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        List<String> progressLogs
    ) {
        progressLogs.add("Call lookupForSync");
        List<String> rootAfdIds = lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE,
            false,
            afdThatHasNotNullRefIdThatIsNotTestMessage(),
            AdapterFrameworkIrtData::getReferenceId,
            progressLogs
        )
            .stream()
            .map(AdapterFrameworkIrtData::getReferenceId)
            .distinct()
            .collect(Collectors.toList());

        List<MessageGroupLookupResult> messageGroupLookupResults;
        messageGroupLookupResults = fetchAfdByIds(agent.toConnectionProperties(), rootAfdIds).stream()
            .map(this::mapToMessageGroupLookupResults)
            .collect(Collectors.toList());

        if (messageGroupLookupResults.isEmpty()
            && agent.getDeserializedAdditionalData().isAllowAfdWithWrongStatusesForInboundMessages()
        ) {
            progressLogs.add("Additional search by the outbound processing metadata");
            List<OutboundProcessing> outboundProcessingList = integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getOutboundProcessingList();

            // Ids from every outbound processing entry are collected in one list, so a single
            // batched fetch follows the loop.
            rootAfdIds = new ArrayList<>();
            for (OutboundProcessing outboundProcessing : outboundProcessingList) {
                rootAfdIds.addAll(
                    lookupAfds(
                        alreadyProcessedMessagesCount,
                        integrationObject,
                        outboundProcessing,
                        agent,
                        dateFrom,
                        dateTo,
                        maxRootMessagesToFetch,
                        AfdSearchDirection.OUTBOUND_PROCESSING_ON_RECEIVER_SIDE,
                        true,
                        afdWhoseMessageIdAndParentIdIsNotTestMessage(),
                        AdapterFrameworkIrtData::getMessageId,
                        progressLogs
                    ).stream()
                        .map(AdapterFrameworkIrtData::getMessageId)
                        .distinct()
                        .collect(Collectors.toList())
                );
            }

            messageGroupLookupResults = fetchAfdByIds(agent.toConnectionProperties(), rootAfdIds).stream()
                .map(this::mapToMessageGroupLookupResults)
                .collect(Collectors.toList());
        }
        return messageGroupLookupResults;
    }

    /**
     * A single sender-side search by component and interface that keeps only root entries; the
     * entries it finds are the roots, with no by-id fetch.
     */
    private List<MessageGroupLookupResult> lookupForAsyncSyncBridge(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        List<String> progressLogs
    ) {
        progressLogs.add("Call lookupForAsyncSyncBridge");
        return lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
            true,
            afdWhoseMessageIdAndParentIdIsNotTestMessage(),
            AdapterFrameworkIrtData::getMessageId,
            progressLogs
        ).stream()
            .map(this::mapToMessageGroupLookupResults)
            .collect(Collectors.toList());
    }

    /**
     * Overload for every direction that needs no outbound processing entry; it passes null for
     * that entry.
     */
    private Set<AdapterFrameworkIrtData> lookupAfds(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        AfdSearchDirection afdSearchDirection,
        boolean filterNonRootAfds,
        AdditionalFilter additionalFilter,
        Function<AdapterFrameworkIrtData, String> idFetcher,
        List<String> progressLogs
    ) {
        return lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            null,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            afdSearchDirection,
            filterNonRootAfds,
            additionalFilter,
            idFetcher,
            progressLogs
        );
    }

    /**
     * Pages backwards through the date range until no next page bound is returned or the
     * maxRootMessagesToFetch limit is reached. Each page is queried with the direction-specific
     * search, converted, sorted newest first and filtered in a fixed order: testing tool,
     * additional filter, non-root handling, then already processed. The already-processed filter
     * runs last so that the counter only counts entries that passed every other filter.
     */
    private Set<AdapterFrameworkIrtData> lookupAfds(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        OutboundProcessing outboundProcessing,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        AfdSearchDirection afdSearchDirection,
        boolean filterNonRootAfds,
        AdditionalFilter additionalFilter,
        Function<AdapterFrameworkIrtData, String> idFetcher,
        List<String> progressLogs
    ) {
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
        ProIntegrationObjectData piObjectData = (ProIntegrationObjectData) integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        MessageHeaderID messageHeaderID = piObjectData.getHeader();
        // Insertion-ordered, so the truncation at the end keeps the earliest pages, each in
        // newest-first order.
        Set<AdapterFrameworkIrtData> finalLookupResult = new LinkedHashSet<>();

        Date currentDateTo = dateTo;
        do {
            List<AdapterFrameworkData> lookupResult = new ArrayList<>();
            // Stays null for the OUTBOUND_PROCESSING_ON_RECEIVER_SIDE case without an outbound
            // processing entry and for unknown directions, which ends the loop after this single
            // empty page.
            Date nextDateTo = null;
            switch (afdSearchDirection) {
                case COMPONENT_AND_INTERFACE_ON_SENDER_SIDE:
                    nextDateTo = lookupAfdsByComponentAndInterfaceOnSenderSide(lookupResult, messageHeaderID, piObjectData.getScenarioId(), connectionProperties, dateFrom, currentDateTo, progressLogs);
                    break;
                case COMPONENT_ON_SENDER_SIDE:
                    nextDateTo = lookupAfdsByComponentOnSenderSide(lookupResult, messageHeaderID, piObjectData.getScenarioId(), connectionProperties, dateFrom, currentDateTo, progressLogs);
                    break;
                case COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE:
                    nextDateTo = lookupAfdsByComponentAndInterfaceOnReceiverSide(lookupResult, messageHeaderID, piObjectData.getScenarioId(), connectionProperties, dateFrom, currentDateTo, progressLogs);
                    break;
                case OUTBOUND_PROCESSING_ON_RECEIVER_SIDE:
                    if (outboundProcessing == null) {
                        progressLogs.add("Search by the outbound processing is not possible because outboundProcessing is null");
                        break;
                    }
                    nextDateTo = lookupAfdsByOutboundProcessing(lookupResult, outboundProcessing, piObjectData.getScenarioId(), connectionProperties, dateFrom, currentDateTo, progressLogs);
                    break;
                default:
                    break;
            }

            List<AdapterFrameworkIrtData> filteredLookupResult = lookupResult.stream()
                .map(AdapterFrameworkIrtData::buildFromAdapterFrameworkData)
                .sorted(Comparator.comparing(AdapterFrameworkIrtData::getStartTime, Comparator.nullsFirst(Comparator.reverseOrder())))
                .toList();

            int afdCountBeforeFiltering = filteredLookupResult.size();
            // Entries with protocol "XI" and connection name "AFW" are dropped only for the
            // retrieving way that the resolver reports as SAP log module or agent component, and
            // only when the object is not tested separately.
            if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()
                && !piObjectData.getDeserializedAdditionalData().isTestSeparately()) {
                filteredLookupResult = filteredLookupResult.stream()
                    .filter(adapterFrameworkIrtData -> !isSentFromSapTestingTool(adapterFrameworkIrtData))
                    .collect(Collectors.toList());

                if (filteredLookupResult.size() != afdCountBeforeFiltering) {
                    progressLogs.add(String.format("After filtering messages sent from SAP Testing Tool: %d entries", filteredLookupResult.size()));
                }
            }

            filteredLookupResult = filteredLookupResult.stream()
                .filter(additionalFilter.getFilter())
                .collect(Collectors.toList());
            progressLogs.add(String.format("After filtering %s: %d entries", additionalFilter.getName(), filteredLookupResult.size()));

            // Only directions whose found entries are themselves the roots ask for this. The
            // reference-id searches pass false because their roots are resolved later by id.
            if (filterNonRootAfds) {
                filteredLookupResult = filterNonRootAfdsAndAddRootAfdsIfNecessary(filteredLookupResult, connectionProperties, piObjectData);
                progressLogs.add(String.format("After filtering non root AFDs and adding root AFDs if necessary: %d entries", filteredLookupResult.size()));
            }

            int filteredLookupResultSize = filteredLookupResult.size();
            filteredLookupResult = filterAlreadyProcessedMessages(filteredLookupResult, idFetcher);
            progressLogs.add(String.format("After filtering of already processed messages: %d entries", filteredLookupResult.size()));
            // For example, 40 entries before the cache check and 35 after adds 5 to the shared
            // counter.
            int alreadyProcessedMessagesSize = filteredLookupResultSize - filteredLookupResult.size();
            alreadyProcessedMessagesCount.setValue(alreadyProcessedMessagesCount.getValue() + alreadyProcessedMessagesSize);
            finalLookupResult.addAll(filteredLookupResult);

            // For example, if the page queried up to 10:15:00.000 also reports 10:15:00.000 as the
            // next bound, the next query ends at 10:14:59.999 instead, so the loop cannot repeat
            // the same page forever.
            if (nextDateTo != null && nextDateTo.equals(currentDateTo)) {
                log.warn("dateTo parameter has the same value ({}) in two iterations. We need to subtract 1 millisecond, otherwise there will be an infinite loop. integrationObject = {}, afdSearchDirection = {}", nextDateTo, integrationObject, afdSearchDirection);
                currentDateTo = DateUtils.addMilliseconds(nextDateTo, -1);
            } else {
                currentDateTo = nextDateTo;
            }
        } while (currentDateTo != null && finalLookupResult.size() < maxRootMessagesToFetch);


        // A page can push the set past the limit, so the result is cut back here.
        finalLookupResult = truncateResult(finalLookupResult, maxRootMessagesToFetch);
        progressLogs.add(String.format("Final result after filtering according to the requested number of messages: %d root entries", finalLookupResult.size()));
        return finalLookupResult;
    }

    /**
     * Fetches entries by id in requests of at most 500 ids and returns them in request order. The
     * request count is the ceiling of ids/500. For example, 1201 ids give 3 requests over index
     * ranges 0 to 500, 500 to 1000 and 1000 to 1201, where the last end index is clamped from 1499
     * to 1200 and then made exclusive. An empty id list makes no request and returns an empty
     * list.
     */
    private List<AdapterFrameworkIrtData> fetchAfdByIds(ConnectionProperties connectionProperties, List<String> rootAfdIds) {
        List<AdapterFrameworkIrtData> result = new ArrayList<>();
        int maxMessagesInRequest = 500;
        int numberOfParams = rootAfdIds.size();
        int numberOfIterations = (numberOfParams % maxMessagesInRequest) == 0 ? (numberOfParams / maxMessagesInRequest) : ((numberOfParams / maxMessagesInRequest) + 1);
        for (int i = 0; i < numberOfIterations; i++) {
            int fromIndex = i * maxMessagesInRequest;
            int toIndex = (i * maxMessagesInRequest) + maxMessagesInRequest - 1;
            if (toIndex > (numberOfParams - 1)) {
                toIndex = numberOfParams - 1;
            }
            // subList takes an exclusive end, so the inclusive last index is raised by one.
            toIndex = toIndex + 1;
            List<String> paramsSublist = rootAfdIds.subList(fromIndex, toIndex);
            result.addAll(
                AdapterFrameworkDataUtils.getAfdListFromLookupResult(
                    adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, paramsSublist)
                )
            );
        }
        return result;
    }

    /**
     * Fills lookupResult with one page of entries matched on the sender interface name, namespace,
     * party and component and the scenario id. It returns the bound to use as dateTo for the next
     * page, and that bound is null when no further page exists. The search is also logged in
     * progressLogs.
     */
    private Date lookupAfdsByComponentAndInterfaceOnSenderSide(List<AdapterFrameworkData> lookupResult,
                                                              MessageHeaderID messageHeaderID,
                                                              String scenarioId,
                                                              ConnectionProperties connectionProperties,
                                                              Date dateFrom,
                                                              Date dateTo,
                                                              List<String> progressLogs) {
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            null,
            null,
            null,
            null,
            null,
            null,
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogs.add(String.format(
            "Search by: dateFrom: %s, dateTo: %s, name: %s, namespace: %s, senderParty: %s, senderComponent: %s, scenarioId: %s. Found: %d entries",
            formatDate(dateFrom),
            formatDate(dateTo),
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            scenarioId,
            lookupResult.size()
        ));
        return paginationDate;
    }

    /**
     * Same paging contract as the sender-side search, but the header's party, component, interface
     * name and namespace go into the receiver-side argument slots, and the log labels them as
     * receiver values.
     */
    private Date lookupAfdsByComponentAndInterfaceOnReceiverSide(List<AdapterFrameworkData> lookupResult,
                                                                MessageHeaderID messageHeaderID,
                                                                String scenarioId,
                                                                ConnectionProperties connectionProperties,
                                                                Date dateFrom,
                                                                Date dateTo,
                                                                List<String> progressLogs) {
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            null,
            null,
            null,
            null,
            null,
            null,
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogs.add(String.format(
            "Search by: dateFrom: %s, dateTo: %s, receiverParty: %s, receiverComponent: %s, receiverInterfaceName: %s, receiverInterfaceNamespace: %s, scenarioId: %s. Found: %d entries",
            formatDate(dateFrom),
            formatDate(dateTo),
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            scenarioId,
            lookupResult.size()
        ));
        return paginationDate;
    }

    /**
     * Same paging contract, matching only on the sender party and component plus the scenario id,
     * with no interface.
     */
    private Date lookupAfdsByComponentOnSenderSide(List<AdapterFrameworkData> lookupResult,
                                                  MessageHeaderID messageHeaderID,
                                                  String scenarioId,
                                                  ConnectionProperties connectionProperties,
                                                  Date dateFrom,
                                                  Date dateTo,
                                                  List<String> progressLogs) {
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            null,
            null,
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            null,
            null,
            null,
            null,
            null,
            null,
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogs.add(String.format(
            "Search by: dateFrom: %s, dateTo: %s, senderParty: %s, senderComponent: %s, receiverInterfaceName: %s, receiverInterfaceNamespace: %s, scenarioId: %s.\nFound: %d entries",
            formatDate(dateFrom),
            formatDate(dateTo),
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            scenarioId,
            lookupResult.size()
        ));
        return paginationDate;
    }

    /**
     * Same paging contract, matching on the receiver party, component, interface name and
     * namespace taken from one outbound processing entry.
     */
    private Date lookupAfdsByOutboundProcessing(List<AdapterFrameworkData> lookupResult,
                                               OutboundProcessing outboundProcessing,
                                               String scenarioId,
                                               ConnectionProperties connectionProperties,
                                               Date dateFrom,
                                               Date dateTo,
                                               List<String> progressLogs) {
        String receiverPartyId = outboundProcessing.getReceiver().getPartyID();
        String receiverComponentId = outboundProcessing.getReceiver().getComponentID();
        String receiverInterfaceName = outboundProcessing.getReceiverInterface().getName();
        String receiverInterfaceNamespace = outboundProcessing.getReceiverInterface().getNamespace();
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            null,
            null,
            null,
            null,
            null,
            null,
            receiverPartyId,
            receiverComponentId,
            receiverInterfaceName,
            receiverInterfaceNamespace,
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogs.add(String.format(
            "Search by: dateFrom: %s, dateTo: %s, receiverParty: %s, receiverComponent: %s, receiverInterfaceName: %s, receiverInterfaceNamespace: %s, scenarioId: %s. Found: %d entries",
            formatDate(dateFrom),
            formatDate(dateTo),
            receiverPartyId,
            receiverComponentId,
            receiverInterfaceName,
            receiverInterfaceNamespace,
            scenarioId,
            lookupResult.size()
        ));
        return paginationDate;
    }

    /**
     * Protocol and connection name are compared with constants first, so a null value simply does
     * not match.
     */
    private boolean isSentFromSapTestingTool(AdapterFrameworkIrtData adapterFrameworkIrtData) {
        return "XI".equals(adapterFrameworkIrtData.getProtocol())
            && "AFW".equals(adapterFrameworkIrtData.getConnectionName());
    }

    /**
     * Wraps an entry as a group root. Any status other than "success" marks the group invalid and
     * records the status in the reason text.
     */
    private MessageGroupLookupResult mapToMessageGroupLookupResults(AdapterFrameworkIrtData afd) {
        MessageGroupLookupResult messageGroupLookupResult = new MessageGroupLookupResult();
        messageGroupLookupResult.setRootAfd(afd);
        if (!afd.getStatus().equals("success")) {
            messageGroupLookupResult.setInvalid(true);
            messageGroupLookupResult.setReasonOfInvalidState(String.format("Message group is invalid because root message has status %s on PI system (it should be 'success')", afd.getStatus()));
        }
        return messageGroupLookupResult;
    }

    /**
     * The id checked against the cache comes from the caller's id fetcher, either the message id
     * or the reference id, matching how the caller later uses the entry.
     */
    private List<AdapterFrameworkIrtData> filterAlreadyProcessedMessages(List<AdapterFrameworkIrtData> filteredLookupResult, Function<AdapterFrameworkIrtData, String> idFetcher) {
        return filteredLookupResult.stream().filter(adapterFrameworkIrtData -> !messageEntriesCache.checkIfRootAfdIdWasAlreadyProcessed(idFetcher.apply(adapterFrameworkIrtData))).collect(Collectors.toList());
    }


    /**
     * Reduces a page to root entries. First it drops each entry whose parent is also on the page.
     * For the remaining entries whose parent lies outside the page, it fetches those parents by id
     * and keeps the ones whose scenario id is null or equals the object's scenario id. A child
     * with a kept parent is replaced by that parent. A child whose parent was not kept survives
     * only if it is the only remaining entry with that parent id. For example, A and B with an
     * outside parent P, plus a parentless C, give {C, P} when P is kept and {C} when it is not.
     */
    private List<AdapterFrameworkIrtData> filterNonRootAfdsAndAddRootAfdsIfNecessary(List<AdapterFrameworkIrtData> afdsToFilter, ConnectionProperties connectionProperties, ProIntegrationObjectData piObjectData) {
        List<String> afdIds = afdsToFilter.stream().map(AdapterFrameworkIrtData::getMessageId).collect(Collectors.toList());
        Set<String> parentIdsToCheck = new java.util.HashSet<>();
        List<AdapterFrameworkIrtData> filteredAfds = afdsToFilter
            .stream()
            .filter(afd -> {
                // A list lookup per entry, so this step is quadratic in the page size.
                return afd.getParentId() == null || !afdIds.contains(afd.getParentId());
            }).peek(afd -> CollectionUtils.addIgnoreNull(parentIdsToCheck, afd.getParentId()))
            .collect(Collectors.toList());
        if (!parentIdsToCheck.isEmpty()) {
            // Parents whose scenario id differs are left out of the map, so their children fall
            // through to the sole-child rule below.
            Map<String, AdapterFrameworkIrtData> existingParentAfds = fetchAfdByIds(connectionProperties, new ArrayList<>(parentIdsToCheck))
                .stream()
                .filter(afd -> afd.getScenarioIdentifier() == null || StringUtils.equals(afd.getScenarioIdentifier(), piObjectData.getScenarioId())) // skip parent AFDs whose scenario id doesn't fit the requested one
                .collect(Collectors.toMap(AdapterFrameworkIrtData::getMessageId, Function.identity()));

            Map<String, List<AdapterFrameworkIrtData>> parentIdToAfdsMap = filteredAfds.stream()
                .filter(afd -> Objects.nonNull(afd.getParentId()))
                .collect(Collectors.groupingBy(AdapterFrameworkIrtData::getParentId, HashMap::new, Collectors.toCollection(ArrayList::new)));
            Set<AdapterFrameworkIrtData> existingParentAfdsToAdd = new HashSet<>();
            filteredAfds = filteredAfds
                .stream()
                .peek(afd -> {
                    if (afd.getParentId() != null && existingParentAfds.containsKey(afd.getParentId())) {
                        existingParentAfdsToAdd.add(existingParentAfds.get(afd.getParentId()));
                    }
                }).filter(afd -> {
                    if (afd.getParentId() == null || !existingParentAfds.containsKey(afd.getParentId())) {
                        return afd.getParentId() == null || parentIdToAfdsMap.get(afd.getParentId()).size() == 1;
                    } else {
                        return false;
                    }
                }).collect(Collectors.toList());
            filteredAfds.addAll(existingParentAfdsToAdd);
            // The parents were added in unordered set order, so the newest-first order is restored
            // here.
            filteredAfds.sort(Comparator.comparing(AdapterFrameworkIrtData::getStartTime, Comparator.nullsFirst(Comparator.reverseOrder())));
        }
        return filteredAfds;
    }

    /**
     * Returns a fresh ordered copy. A limit below 1 keeps everything, and otherwise the first
     * entries in iteration order are kept, up to the limit.
     */
    private Set<AdapterFrameworkIrtData> truncateResult(Set<AdapterFrameworkIrtData> lookupResult, int maxRootMessagesToFetch) {
        if (maxRootMessagesToFetch < 1) {
            return new LinkedHashSet<>(lookupResult);
        } else {
            if (lookupResult.size() > maxRootMessagesToFetch) {
                return lookupResult.stream()
                    .limit(maxRootMessagesToFetch)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            } else {
                return  new LinkedHashSet<>(lookupResult);
            }
        }
    }

    /**
     * Drops entries whose message id or non-null parent id starts with the test prefix; the name
     * is shown in the progress log.
     */
    private AdditionalFilter afdWhoseMessageIdAndParentIdIsNotTestMessage() {
        Predicate<AdapterFrameworkIrtData> filter = afd ->
            !afd.getMessageId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX)
                && (afd.getParentId() == null || !afd.getParentId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX));
        return new AdditionalFilter("AFDs which messageId and parentId are not a test message", filter);
    }

    /**
     * Drops entries without a reference id as well as those whose reference id starts with the
     * test prefix. The reference-id searches rely on this, because they map every remaining entry
     * to its reference id.
     */
    private AdditionalFilter afdThatHasNotNullRefIdThatIsNotTestMessage() {
        Predicate<AdapterFrameworkIrtData> filter = afd ->
            afd.getReferenceId() != null
                && !afd.getReferenceId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX);
        return new AdditionalFilter("AFDs which referenceId is not a test message", filter);
    }

    /**
     * Returns null for a null date, so an open dateTo shows as "null" in the progress line.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return dateFormat.format(date);
    }

    /**
     * Selects which query lookupAfds runs on each page.
     */
    private enum AfdSearchDirection {
        COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
        COMPONENT_ON_SENDER_SIDE,
        COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE,
        OUTBOUND_PROCESSING_ON_RECEIVER_SIDE
    }

    @AllArgsConstructor
    private static class AdditionalFilter {
        @Getter
        private String name;
        @Getter
        private Predicate<AdapterFrameworkIrtData> filter;
    }
}
