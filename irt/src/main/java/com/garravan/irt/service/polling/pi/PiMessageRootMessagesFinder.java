/*
 * Finds the root messages of an integration object's message groups in a PI message monitor within
 * a date range, and counts the candidates that were already processed. The public entry validates
 * the request, loads the integration object and picks one or two search strategies from its
 * scenario processing type and splitter flag. Every strategy goes through lookupAfds, which pages
 * backwards through getMessageList, drops test messages, optionally replaces child messages by
 * their parents, removes ids known to MessageEntriesCache and trims the result to the requested
 * size. A MutableInt counter and a progress log list are passed down through every call and
 * accumulate across all searches of one request; each root found becomes a
 * MessageGroupLookupResult, marked invalid unless its status is "success".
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
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.service.polling.MessageEntriesCache;
import com.garravan.irt.service.polling.pi.dto.MessageGroupLookupResult;
import com.garravan.irt.service.polling.pi.utils.AdapterFrameworkDataUtils;
import com.garravan.irt.util.ProIcoOptionsResolver;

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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Holds only injected collaborators and constants; all per-request state (the counter, the
 * progress log list, the dates) travels as parameters, so one instance serves concurrent requests
 * without sharing results.
 */
@Service
public class PiMessageRootMessagesFinder {

    private static final Logger log = LoggerFactory.getLogger(PiMessageRootMessagesFinder.class);

    /**
     * Both filters at the end of the class drop any message whose message id, parent id or
     * reference id begins with this prefix.
     */
    private static final String GARRAVAN_TEST_MESSAGE_ID_PREFIX = "f10af";

    /**
     * FastDateFormat instances are immutable and usable from concurrent calls, so one static
     * formatter serves every progress log line.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final MessageEntriesCache messageEntriesCache;

    /**
     * Validates the request, loads the integration object, runs the lookup and returns the groups
     * together with the total count of skipped already-processed messages and the progress trace.
     * dateTo is not checked, so it may be null and is passed through to the first page request as
     * is.
     */
    public LookupMessageGroupsResponse lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount(String integrationObjectId, String organizationId, Date dateFrom, Date dateTo, int maxRootMessagesToFetch) {
        log.debug("lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount: integrationObjectId: {}, organizationId: {}, dateFrom: {}, dateTo: {}, maxRootMessagesToFetch: {}", integrationObjectId, organizationId, dateFrom, dateTo, maxRootMessagesToFetch);

        // Errors are collected and thrown together; the integration object check below is
        // thrown separately, once the object has been looked up.
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, true, "Couldn't lookup message groups: ");
        // The two argument checks are flushed together, so a request missing both the id and
        // dateFrom reports both messages in one exception.
        requestValidator.requireObjectIsNotNull(integrationObjectId, "integration object id must be defined");
        requestValidator.requireObjectIsNotNull(dateFrom, "dateFrom must be defined");
        requestValidator.throwIfAtLeastOneErrorRegistered();

        // A second flush is needed because the lookup can only run once the ids are known to be
        // present; a null result surfaces as IllegalArgumentException with the same prefix rather
        // than a later NullPointerException.
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(integrationObjectId, organizationId, true, false);
        requestValidator.requireObjectIsNotNull(integrationObject, String.format("Integration object wasn't found by id %s", integrationObjectId));
        requestValidator.throwIfAtLeastOneErrorRegistered();

        // One counter shared by every search pass this request makes; when the UNDEFINED case runs
        // two strategies, both add into it.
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

    /**
     * Convenience overload for callers that don't need the already-processed count; the counter it
     * creates is discarded.
     */
    public List<MessageGroupLookupResult> lookupMessageGroups(IntegrationObject integrationObject, Agent agent, Date dateFrom, Date dateTo, int maxRootMessagesToFetch, List<String> progressLogs) {
        return lookupMessageGroups(
            new MutableInt(0),
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            progressLogs
        );
    }

    /**
     * Chooses the search strategy by the object's scenario processing type; a null type makes the
     * switch throw NullPointerException before any case runs. The effective dateFrom may be moved
     * later than the caller asked, see below.
     */
    public List<MessageGroupLookupResult> lookupMessageGroups(MutableInt alreadyProcessedMessagesCount, IntegrationObject integrationObject, Agent agent, Date dateFrom, Date dateTo, int maxRootMessagesToFetch, List<String> progressLogs) {
        log.debug("Started lookup of message groups for object {} on agent {}. Date range filter: from {} to {}. Max messages to fetch: {}", integrationObject.getTitle(), agent, dateFrom, dateTo, maxRootMessagesToFetch);

        // Clamps the start of the range so it is never earlier than the cache's left bound; only
        // the local copy changes, the caller's Date is untouched.
        Date leftBoundDate = MessageEntriesCache.getLeftBoundDate();
        if (dateFrom.before(leftBoundDate)) {
            log.debug("dateFrom value {} will be changed to {}", dateFrom, leftBoundDate);
            dateFrom = leftBoundDate;
        }
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        ProcessingType scenarioProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();

        // A missing test configuration counts as no splitter; only a present configuration with
        // runOnSenderScenario set selects the splitter search.
        boolean isScenarioWithEdiSplitter = integrationObject.getTestConfiguration() != null && integrationObject.getTestConfiguration().isRunOnSenderScenario();
        log.debug("{}: {}{}", integrationObject.getTitle(), scenarioProcessingType, isScenarioWithEdiSplitter ? ", has EDI splitter" : "");
        switch (scenarioProcessingType) {
            case EXACTLY_ONCE:
            case EXACTLY_ONCE_IN_ORDER:
                if (isScenarioWithEdiSplitter) {
                    return lookupForAsyncWithSplitter(
                        alreadyProcessedMessagesCount,
                        integrationObject,
                        agent,
                        dateFrom,
                        dateTo,
                        maxRootMessagesToFetch,
                        progressLogs
                    );
                }
                return lookupForAsyncWithoutSplitter(
                    alreadyProcessedMessagesCount,
                    integrationObject,
                    agent,
                    dateFrom,
                    dateTo,
                    maxRootMessagesToFetch,
                    progressLogs
                );
            case BEST_EFFORT:
                return lookupForSync(
                    alreadyProcessedMessagesCount,
                    integrationObject,
                    agent,
                    dateFrom,
                    dateTo,
                    maxRootMessagesToFetch,
                    progressLogs
                );
            case ASYNC_SYNC_BRIDGE_EO:
            case ASYNC_SYNC_BRIDGE_EOIO:
                return lookupForAsyncSyncBridge(
                    alreadyProcessedMessagesCount,
                    integrationObject,
                    agent,
                    dateFrom,
                    dateTo,
                    maxRootMessagesToFetch,
                    progressLogs
                );
            case UNDEFINED:
                // A LinkedHashSet keeps the results in call order, first the async search then the
                // sync one, and drops any result equal under MessageGroupLookupResult's equals.
                // Each search receives the full maxRootMessagesToFetch, so the combined list can
                // hold up to twice that many groups.
                Set<MessageGroupLookupResult> messageGroupLookupResults = new LinkedHashSet<>();
                // Bridge scenarios use only the bridge search; everything else runs an async
                // search followed by a sync search and merges both.
                if (proIntegrationObjectData.isPartOfTheBridgeScenario()) {
                    messageGroupLookupResults.addAll(lookupForAsyncSyncBridge(
                        alreadyProcessedMessagesCount,
                        integrationObject,
                        agent,
                        dateFrom,
                        dateTo,
                        maxRootMessagesToFetch,
                        progressLogs
                    ));
                } else {
                    if (isScenarioWithEdiSplitter) {
                        messageGroupLookupResults.addAll(lookupForAsyncWithSplitter(
                            alreadyProcessedMessagesCount,
                            integrationObject,
                            agent,
                            dateFrom,
                            dateTo,
                            maxRootMessagesToFetch,
                            progressLogs
                        ));
                    } else {
                        messageGroupLookupResults.addAll(lookupForAsyncWithoutSplitter(
                            alreadyProcessedMessagesCount,
                            integrationObject,
                            agent,
                            dateFrom,
                            dateTo,
                            maxRootMessagesToFetch,
                            progressLogs
                        ));
                    }
                    messageGroupLookupResults.addAll(
                        lookupForSync(
                            alreadyProcessedMessagesCount,
                            integrationObject,
                            agent,
                            dateFrom,
                            dateTo,
                            maxRootMessagesToFetch,
                            progressLogs
                        )
                    );
                }
                return new ArrayList<>(messageGroupLookupResults);
            // Reached only for processing type values not listed above.
            default:
                throw new IllegalArgumentException("Unsupported scenario type: " + scenarioProcessingType);
        }
    }

    /**
     * Searches the sender side by component and interface, reducing children to roots and checking
     * already-processed state by message id. When nothing is left, it may repeat the search by
     * component only, and the second result replaces the first.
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
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        List<MessageGroupLookupResult> messageGroupLookupResults = lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            connectionProperties,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
            true,
            afdWhoseMessageIdAndParentIdIsNotTestMessage(),
            AdapterFrameworkIrtData::getMessageId,
            progressLogs
        ).stream().map(this::mapToMessageGroupLookupResults).collect(Collectors.toList());
        // The staging options string decides whether the component-only retry is allowed; matching
        // uses plain substring checks.
        String stagingOptions = ProIcoOptionsResolver.resolveStagingOptions(agent, integrationObject.getProIntegrationObjectData());
        // Retries when the options are null, contain AM=3 or VO=3, or contain neither BI=3 nor
        // MS=3. For example "BI=3" alone blocks the retry while "BI=3,AM=3" allows it. An empty
        // first result can also mean every candidate was already processed; the retry still runs
        // then and those skipped messages stay counted.
        if (messageGroupLookupResults.isEmpty() && (
            stagingOptions == null ||
                stagingOptions.contains("AM=3") ||
                stagingOptions.contains("VO=3") ||
                !(
                    stagingOptions.contains("BI=3") ||
                    stagingOptions.contains("MS=3")
                )
        )) {
            progressLogs.add("Additional search by component on sender side");
            messageGroupLookupResults = lookupAfds(
                alreadyProcessedMessagesCount,
                integrationObject,
                connectionProperties,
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
     * Splitter scenarios search the sender side without root reduction, keep only entries with a
     * usable reference id and treat that reference id as the root. maxRootMessagesToFetch limits
     * the matched child entries, so after collapsing shared reference ids fewer roots than
     * requested may be returned.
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
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        List<String> rootAfdIds = lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            connectionProperties,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
            false,
            afdThatHasNotNullRefIdThatIsNotTestMessage(),
            AdapterFrameworkIrtData::getReferenceId,
            progressLogs
        ).stream().map(AdapterFrameworkIrtData::getReferenceId).distinct().collect(Collectors.toList());
        // The roots are fetched by id, so only roots the monitor returns for those ids appear; ids
        // it doesn't return simply yield no group.
        return fetchAfdByIds(connectionProperties, rootAfdIds).stream()
            .map(this::mapToMessageGroupLookupResults).collect(Collectors.toList());
    }

    /**
     * Sync scenarios search the receiver side, take each entry's reference id as the root id and
     * fetch those roots by id. If that yields nothing and the agent allows entries with wrong
     * statuses for inbound messages, a second search runs once per outbound processing entry.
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
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        List<String> rootAfdIds = lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            connectionProperties,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE,
            false,
            afdThatHasNotNullRefIdThatIsNotTestMessage(),
            AdapterFrameworkIrtData::getReferenceId,
            progressLogs
        ).stream().map(AdapterFrameworkIrtData::getReferenceId).distinct().collect(Collectors.toList());
        List<MessageGroupLookupResult> messageGroupLookupResults = fetchAfdByIds(connectionProperties, rootAfdIds).stream()
            .map(this::mapToMessageGroupLookupResults).collect(Collectors.toList());
        if (messageGroupLookupResults.isEmpty() && agent.getDeserializedAdditionalData().isAllowAfdWithWrongStatusesForInboundMessages()) {
            progressLogs.add("Additional search by the outbound processing metadata");
            List<OutboundProcessing> outboundProcessingList = integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getOutboundProcessingList();
            // The fallback replaces the earlier, empty root id list; ids are de-duplicated only
            // within each outbound processing entry, so an id found for two entries is requested
            // twice.
            rootAfdIds = new ArrayList<>();
            // Each outbound processing entry gets its own full limit and its own paging run, and
            // every run adds to the shared already-processed counter.
            for (OutboundProcessing outboundProcessing : outboundProcessingList) {
                rootAfdIds.addAll(
                    lookupAfds(
                        alreadyProcessedMessagesCount,
                        integrationObject,
                        outboundProcessing,
                        connectionProperties,
                        dateFrom,
                        dateTo,
                        maxRootMessagesToFetch,
                        AfdSearchDirection.OUTBOUND_PROCESSING_ON_RECEIVER_SIDE,
                        true,
                        afdWhoseMessageIdAndParentIdIsNotTestMessage(),
                        AdapterFrameworkIrtData::getMessageId,
                        progressLogs
                    ).stream().map(AdapterFrameworkIrtData::getMessageId).distinct().collect(Collectors.toList())
                );
            }
            messageGroupLookupResults = fetchAfdByIds(connectionProperties, rootAfdIds).stream()
                .map(this::mapToMessageGroupLookupResults).collect(Collectors.toList());
        }
        return messageGroupLookupResults;
    }

    /**
     * Bridge scenarios use the sender-side component and interface search with root reduction and
     * use the found entries themselves as roots, without a second fetch by id.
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
            agent.toConnectionProperties(),
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
            true,
            afdWhoseMessageIdAndParentIdIsNotTestMessage(),
            AdapterFrameworkIrtData::getMessageId,
            progressLogs
        ).stream().map(this::mapToMessageGroupLookupResults).collect(Collectors.toList());
    }

    /**
     * Overload for every search direction except the outbound processing one; it passes a null
     * outboundProcessing, which the outbound direction would report in the progress log and then
     * end after one empty page.
     */
    private Set<AdapterFrameworkIrtData> lookupAfds(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        ConnectionProperties connectionProperties,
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
            connectionProperties,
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
     * Collects candidate roots page by page, moving dateTo backwards each time, until the monitor
     * returns no pagination date or enough entries are gathered. Each page is converted, filtered
     * by additionalFilter, sorted newest first, optionally reduced to roots, stripped of
     * already-processed ids (counted into the shared counter) and appended to an insertion-ordered
     * set.
     */
    private Set<AdapterFrameworkIrtData> lookupAfds(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        OutboundProcessing outboundProcessing,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        AfdSearchDirection afdSearchDirection,
        boolean filterNonRootAfds,
        AdditionalFilter additionalFilter,
        Function<AdapterFrameworkIrtData, String> idFetcher,
        List<String> progressLogs
    ) {
        ProIntegrationObjectData piObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        MessageHeaderID messageHeaderID = piObjectData.getHeader();
        // A LinkedHashSet keeps page order (newest page first) for truncation and drops entries
        // repeated across pages under AdapterFrameworkIrtData's equals.
        Set<AdapterFrameworkIrtData> finalLookupResult = new LinkedHashSet<>();
        Date currentDateTo = dateTo;
        // Pages backwards in time until no pagination date is returned or enough root messages are collected
        do {
            // A fresh list per page; the search helper fills it and returns the date the next page
            // should end at.
            List<AdapterFrameworkData> lookupResult = new ArrayList<>();
            Date nextDateTo = null;
            switch (afdSearchDirection) {
                case COMPONENT_AND_INTERFACE_ON_SENDER_SIDE:
                    nextDateTo = lookupAfdsByComponentAndInterfaceOnSenderSide(
                        lookupResult,
                        messageHeaderID,
                        piObjectData.getScenarioId(),
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogs
                    );
                    break;
                case COMPONENT_ON_SENDER_SIDE:
                    nextDateTo = lookupAfdsByComponentOnSenderSide(
                        lookupResult,
                        messageHeaderID,
                        piObjectData.getScenarioId(),
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogs
                    );
                    break;
                case COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE:
                    nextDateTo = lookupAfdsByComponentAndInterfaceOnReceiverSide(
                        lookupResult,
                        messageHeaderID,
                        piObjectData.getScenarioId(),
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogs
                    );
                    break;
                case OUTBOUND_PROCESSING_ON_RECEIVER_SIDE:
                    // With no outbound processing entry there is nothing to search by; nextDateTo
                    // stays null, so the loop ends after this empty page.
                    if (outboundProcessing == null) {
                        progressLogs.add("Search by the outbound processing is not possible because outboundProcessing is null");
                        break;
                    }
                    nextDateTo = lookupAfdsByOutboundProcessing(
                        lookupResult,
                        outboundProcessing,
                        piObjectData.getScenarioId(),
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogs
                    );
                    break;
            }
            List<AdapterFrameworkIrtData> filteredLookupResult = lookupResult.stream()
                .map(AdapterFrameworkIrtData::buildFromAdapterFrameworkData)
                .filter(additionalFilter.getFilter())
                .sorted(Comparator.comparing(
                    AdapterFrameworkIrtData::getStartTime,
                    Comparator.nullsFirst(Comparator.reverseOrder())
                ))
                .collect(Collectors.toList());
            progressLogs.add(String.format("After filtering %s: %d entries", additionalFilter.getName(), filteredLookupResult.size()));
            if (filterNonRootAfds) {
                filteredLookupResult = filterNonRootAfdsAndAddRootAfdsIfNecessary(filteredLookupResult, connectionProperties, piObjectData);
                progressLogs.add(String.format("After filtering non root AFDs and adding root AFDs if necessary: %d entries", filteredLookupResult.size()));
            }
            // The already-processed count is taken after root reduction, so children merged into a
            // parent are not counted, only entries removed by the cache check.
            int filteredLookupResultSize = filteredLookupResult.size();
            filteredLookupResult = filterAlreadyProcessedMessages(filteredLookupResult, idFetcher);
            progressLogs.add(String.format("After filtering of already processed messages: %d entries", filteredLookupResult.size()));
            // For example, 8 entries before the cache check and 5 after adds 3 to the counter,
            // even if some of the 5 are later cut by truncation.
            int alreadyProcessedMessagesSize = filteredLookupResultSize - filteredLookupResult.size();
            alreadyProcessedMessagesCount.setValue(alreadyProcessedMessagesCount.getValue() + alreadyProcessedMessagesSize);
            finalLookupResult.addAll(filteredLookupResult);
            // If the monitor hands back the same boundary it was asked with, stepping back one
            // millisecond guarantees progress; without it the loop would request the same page
            // forever.
            if (nextDateTo != null && nextDateTo.equals(currentDateTo)) {
                log.warn("dateTo parameter has the same value ({}) in two iterations. We need to subtract 1 millisecond, otherwise there will be an infinite loop. integrationObject = {}, afdSearchDirection = {}", nextDateTo, integrationObject, afdSearchDirection);
                currentDateTo = DateUtils.addMilliseconds(nextDateTo, -1);
            } else {
                currentDateTo = nextDateTo;
            }
        } while (currentDateTo != null && finalLookupResult.size() < maxRootMessagesToFetch);
        // Pages overshoot the limit; for example a limit of 10 with pages of 6 and 7 entries
        // gathers 13 and keeps the first 10 in insertion order.
        finalLookupResult = truncateResult(finalLookupResult, maxRootMessagesToFetch);
        progressLogs.add(String.format("Final result after filtering according to the requested number of messages: %d root entries", finalLookupResult.size()));
        return finalLookupResult;
    }

    /**
     * Fetches messages by id in batches of 500, concatenating the batch results in id order; an
     * empty id list makes no request at all.
     */
    private List<AdapterFrameworkIrtData> fetchAfdByIds(ConnectionProperties connectionProperties, List<String> rootAfdIds) {
        List<AdapterFrameworkIrtData> result = new ArrayList<>();
        // Ids are requested in batches of at most this size
        int maxMessagesInRequest = 500;
        int numberOfParams = rootAfdIds.size();
        // Ceiling division; for 1001 ids this gives 1001 / 500 = 2 with remainder 1, so 3 batches.
        int numberOfIterations = numberOfParams % maxMessagesInRequest == 0 ? numberOfParams / maxMessagesInRequest : numberOfParams / maxMessagesInRequest + 1;
        for (int i = 0; i < numberOfIterations; i++) {
            int fromIndex = i * maxMessagesInRequest;
            // toIndex is first computed as an inclusive last index and clamped to the final
            // element, then turned exclusive for subList; for 1001 ids the batches are [0,500),
            // [500,1000) and [1000,1001).
            int toIndex = i * maxMessagesInRequest + maxMessagesInRequest - 1;
            if (toIndex > numberOfParams - 1) {
                toIndex = numberOfParams - 1;
            }
            toIndex++;
            List<String> paramsSublist = rootAfdIds.subList(fromIndex, toIndex);
            result.addAll(AdapterFrameworkDataUtils.getAfdListFromLookupResult(adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, paramsSublist)));
        }
        return result;
    }


    /**
     * Queries the monitor by the header's interface name and namespace and sender party and
     * component, limited to the scenario id; the client fills lookupResult, and the returned date
     * drives paging in lookupAfds.
     */
    private Date lookupAfdsByComponentAndInterfaceOnSenderSide(
        List<AdapterFrameworkData> lookupResult,
        MessageHeaderID messageHeaderID,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        List<String> progressLogs
    ) {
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
            lookupResult.size())
        );
        return paginationDate;
    }

    /**
     * Receiver-side query: the header's sender party, sender component, interface name and
     * namespace are placed in the argument slots that the progress log labels as receiver party,
     * receiver component, receiver interface name and namespace.
     */
    private Date lookupAfdsByComponentAndInterfaceOnReceiverSide(
        List<AdapterFrameworkData> lookupResult,
        MessageHeaderID messageHeaderID,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        List<String> progressLogs
    ) {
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
            lookupResult.size())
        );
        return paginationDate;
    }

    /**
     * Wider sender-side query by party and component only; the interface slots are left null so
     * messages of any interface from that sender match.
     */
    private Date lookupAfdsByComponentOnSenderSide(
        List<AdapterFrameworkData> lookupResult,
        MessageHeaderID messageHeaderID,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        List<String> progressLogs
    ) {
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
            lookupResult.size())
        );
        return paginationDate;
    }

    /**
     * Receiver-side query built from one outbound processing entry's receiver party, component and
     * receiver interface instead of the object's header.
     */
    private Date lookupAfdsByOutboundProcessing(
        List<AdapterFrameworkData> lookupResult,
        OutboundProcessing outboundProcessing,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        List<String> progressLogs
    ) {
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
            lookupResult.size())
        );
        return paginationDate;
    }

    /**
     * Wraps an entry as a group root; any status other than exactly "success" (case-sensitive, so
     * "SUCCESS" also counts) marks the group invalid with the status in the reason text.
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
     * idFetcher chooses which id is checked against the cache: the message id for root searches,
     * the reference id for splitter and sync searches.
     */
    private List<AdapterFrameworkIrtData> filterAlreadyProcessedMessages(List<AdapterFrameworkIrtData> filteredLookupResult, Function<AdapterFrameworkIrtData, String> idFetcher) {
        return filteredLookupResult.stream()
            .filter(adapterFrameworkIrtData -> !messageEntriesCache.checkIfRootAfdIdWasAlreadyProcessed(idFetcher.apply(adapterFrameworkIrtData)))
            .collect(Collectors.toList());
    }

    /**
     * Replaces child entries by their parents so each group appears once by its root. Children
     * whose parent is in the same page are dropped; for the rest, parents are fetched by id and
     * kept when their scenario matches. For example, with A (no parent), B and C (parent P,
     * fetched), D (parent Q, not found) and E, F (parent R, not found), the result is A, D and P,
     * sorted newest first.
     */
    private List<AdapterFrameworkIrtData> filterNonRootAfdsAndAddRootAfdsIfNecessary(
        List<AdapterFrameworkIrtData> afdsToFilter,
        ConnectionProperties connectionProperties,
        ProIntegrationObjectData piObjectData
    ) {
        List<String> afdIds = afdsToFilter.stream()
            .map(AdapterFrameworkIrtData::getMessageId)
            .collect(Collectors.toList());
        Set<String> parentIdsToCheck = new HashSet<>();
        // The peek runs only for entries that pass the filter, so parentIdsToCheck holds exactly
        // the parents that are not already in this page.
        List<AdapterFrameworkIrtData> filteredAfds = afdsToFilter.stream()
            .filter(afd -> afd.getParentId() == null || !afdIds.contains(afd.getParentId()))
            .peek(afd -> CollectionUtils.addIgnoreNull(parentIdsToCheck, afd.getParentId()))
            .collect(Collectors.toList());
        if (!parentIdsToCheck.isEmpty()) {
            // A parent with no scenario identifier is accepted; one tagged with a different
            // scenario is ignored, so its children are treated as if the parent were missing.
            Map<String, AdapterFrameworkIrtData> existingParentAfds = fetchAfdByIds(connectionProperties, new ArrayList<>(parentIdsToCheck))
                .stream()
                .filter(afd -> afd.getScenarioIdentifier() == null || StringUtils.equals(afd.getScenarioIdentifier(), piObjectData.getScenarioId()))
                .collect(Collectors.toMap(AdapterFrameworkIrtData::getMessageId, Function.identity()));
            // Counts how many kept entries share each parent, used below to decide whether an
            // orphan child can stand alone.
            Map<String, List<AdapterFrameworkIrtData>> parentIdToAfdsMap = filteredAfds.stream()
                .filter(afd -> Objects.nonNull(afd.getParentId()))
                .collect(Collectors.groupingBy(AdapterFrameworkIrtData::getParentId, HashMap::new, Collectors.toCollection(ArrayList::new)));
            Set<AdapterFrameworkIrtData> existingParentAfdsToAdd = new HashSet<>();
            filteredAfds = filteredAfds.stream()
                .peek(afd -> {
                    if (afd.getParentId() != null && existingParentAfds.containsKey(afd.getParentId())) {
                        existingParentAfdsToAdd.add(existingParentAfds.get(afd.getParentId()));
                    }
                })
                .filter(afd -> afd.getParentId() == null
                    ||
                    (
                        !existingParentAfds.containsKey(afd.getParentId())
                            && parentIdToAfdsMap.get(afd.getParentId()).size() == 1
                    )
                )
                .collect(Collectors.toList());
            // existingParentAfdsToAdd is a set, so a parent shared by several children is added
            // once; the re-sort restores newest-first order after the append.
            filteredAfds.addAll(existingParentAfdsToAdd);
            filteredAfds.sort(Comparator.comparing(
                AdapterFrameworkIrtData::getStartTime,
                Comparator.nullsFirst(Comparator.reverseOrder())
            ));
        }
        return filteredAfds;
    }

    /**
     * A limit below 1 means unlimited; otherwise the first entries in insertion order are kept.
     * Each branch returns a new set, leaving the input unchanged.
     */
    private Set<AdapterFrameworkIrtData> truncateResult(Set<AdapterFrameworkIrtData> lookupResult, int maxRootMessagesToFetch) {
        if (maxRootMessagesToFetch < 1) {
            return new LinkedHashSet<>(lookupResult);
        } else if (lookupResult.size() > maxRootMessagesToFetch) {
            return lookupResult.stream().limit(maxRootMessagesToFetch).collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            return new LinkedHashSet<>(lookupResult);
        }
    }

    /**
     * Drops an entry when its message id begins with the test prefix, or when it has a parent id
     * that does.
     */
    private AdditionalFilter afdWhoseMessageIdAndParentIdIsNotTestMessage() {
        Predicate<AdapterFrameworkIrtData> filter = afd -> !afd.getMessageId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX)
            && (afd.getParentId() == null || !afd.getParentId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX));
        return new AdditionalFilter("AFDs which messageId and parentId are not a test message", filter);
    }

    /**
     * Keeps only entries whose reference id is present and does not begin with the test prefix,
     * because the reference id is then used as the root id.
     */
    private AdditionalFilter afdThatHasNotNullRefIdThatIsNotTestMessage() {
        Predicate<AdapterFrameworkIrtData> filter = afd -> afd.getReferenceId() != null && !afd.getReferenceId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX);
        return new AdditionalFilter("AFDs which referenceId is not a test message", filter);
    }

    /**
     * Null-tolerant so progress log lines can show an open-ended dateTo.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return dateFormat.format(date);
    }

    /**
     * The only constructor, so Spring uses it to inject the three collaborators.
     */
    public PiMessageRootMessagesFinder(final IntegrationObjectServiceFacade integrationObjectServiceFacade, final AdapterMessageMonitorClient adapterMessageMonitorClient, final MessageEntriesCache messageEntriesCache) {
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.messageEntriesCache = messageEntriesCache;
    }

    /**
     * Each value selects one of the four search helpers inside lookupAfds' paging loop.
     */
    private enum AfdSearchDirection {
        COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
        COMPONENT_ON_SENDER_SIDE,
        COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE,
        OUTBOUND_PROCESSING_ON_RECEIVER_SIDE
    }

    /**
     * Pairs a predicate with the name written into the progress log after each page is filtered.
     */
    private static class AdditionalFilter {
        private String name;
        private Predicate<AdapterFrameworkIrtData> filter;

        public AdditionalFilter(String name, Predicate<AdapterFrameworkIrtData> filter) {
            this.name = name;
            this.filter = filter;
        }

        public String getName() {
            return name;
        }

        public Predicate<AdapterFrameworkIrtData> getFilter() {
            return filter;
        }
    }
}
