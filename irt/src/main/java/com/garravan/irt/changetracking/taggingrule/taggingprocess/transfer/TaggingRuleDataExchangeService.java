/*
 * Moves tagging rules in and out of the system as JSON. Export loads rules by id for one
 * organization, maps them to exchange objects and writes indented UTF-8 JSON bytes. Import takes
 * two steps. transformToTaggingRuleDataExchangesWithSuggestedAgents checks and parses an uploaded
 * payload and pairs it with the organization's agents grouped by platform, writing nothing.
 * importTaggingRules then validates exchange objects, matches them to stored rules by tag name and
 * splits them into updates and creates. executeTaggingRuleUpsert hands each request to
 * TaggingRuleUpsertExecutor and gathers one report line per request.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleValidator;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.PlatformToSuggestedAgents;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangeMixIn;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangesWithSuggestedAgentsResponse;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.exception.TaggingRuleDataExchangeException;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper.TaggingRuleExportMapper;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper.TaggingRuleImportMapper;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service to export and import dataExchanges of taggingRules.
 */
@Service
public class TaggingRuleDataExchangeService {

    private static final Logger log = LoggerFactory.getLogger(TaggingRuleDataExchangeService.class);

    private final TaggingRuleDao taggingRuleDao;
    private final TaggingRuleImportMapper taggingRuleImportMapper;
    private final TaggingRuleUpsertExecutor taggingRuleUpsertExecutor;
    private final TaggingRuleValidator taggingRuleValidator;
    private final AgentDao agentDao;

    /**
     * Imports or updates the tagging rules from the file.
     *
     * @param taggingRuleDataExchanges protocol data obtained from file or payload
     * @param organizationId tenant id
     * @return summary of import actions
     */
    public String importTaggingRules(List<TaggingRuleDataExchange> taggingRuleDataExchanges, String userTechnicalId, String organizationId, boolean batchMode) {
        // Every entry is validated before mapping or any database access. If the validator throws
        // on an entry, no rule has been written yet.
        log.debug("#importTaggingRules: organizationId={}", organizationId);
        taggingRuleDataExchanges.forEach(taggingRuleValidator::validateTaggingRuleDataExchange);
        List<TaggingRuleRequest> taggingRuleRequests = this.taggingRuleImportMapper.mapList(taggingRuleDataExchanges, organizationId, batchMode);
        List<String> tagNames = taggingRuleRequests.stream()
            .map(TaggingRuleRequest::getTagName)
            .collect(Collectors.toList());
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTagNames(tagNames);
        // Existing rules are looked up by the tag names of the incoming requests within the
        // organization. This is the only link between imported entries and stored rules in this
        // class.
        List<TaggingRule> taggingRules = this.taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);
        // Collectors.toMap throws IllegalStateException if the search returns two rules with the
        // same tag name. Repeated tag names among the imported requests do not trigger this,
        // because they are not keys here.
        Map<String, TaggingRule> tagNameToTaggingRule = taggingRules.stream()
            .collect(Collectors.toMap(TaggingRule::getTagName, Function.identity()));
        EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> typeOfOperationToTaggingRuleRequests =
            groupRequestsPerOperationType(taggingRuleRequests, tagNameToTaggingRule);

        // Returns the report text. An empty input list gives an empty map and so an empty string.
        return executeTaggingRuleUpsert(typeOfOperationToTaggingRuleRequests, userTechnicalId, organizationId, batchMode);
    }

    /**
     * Parses the payload and, for each platform named in it, suggests the organization's agents on
     * that platform. Nothing is stored; the caller gets the parsed entries back. A platform with
     * no agents yields no entry, and groupingBy builds a HashMap, so the order of platforms is not
     * fixed.
     */
    public TaggingRuleDataExchangesWithSuggestedAgentsResponse transformToTaggingRuleDataExchangesWithSuggestedAgents(byte[] payload, String organizationId, boolean batchMode) {
        log.debug("#importTaggingRules: organizationId={}", organizationId);
        // Invalid UTF-8 throws IllegalArgumentException, and unparsable or empty JSON throws
        // TaggingRuleDataExchangeException, both before the agent search runs.
        List<TaggingRuleDataExchange> taggingRulesDataExchanges = deserializePayloadToTaggingRuleDataExchanges(payload);
        // This list can repeat a platform, once per entry that names it.
        List<Platform> platforms = taggingRulesDataExchanges.stream().map(TaggingRuleDataExchange::getPlatform)
            .collect(Collectors.toList());
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(platforms);
        List<PlatformToSuggestedAgents> platformsToSuggestedAgents = this.agentDao.searchByCriteria(agentSearchCriteria, batchMode)
            .stream()
            .collect(Collectors.groupingBy(Agent::getPlatform))
            .entrySet()
            .stream()
            .map(this::createPlatformToSuggestedAgents)
            .collect(Collectors.toList());

        return new TaggingRuleDataExchangesWithSuggestedAgentsResponse(taggingRulesDataExchanges, platformsToSuggestedAgents);
    }

    /**
     * Each request runs on its own through the executor. EnumMap iterates in enum declaration
     * order, so all updates run before all creates. If one request throws, the exception is logged
     * and a failure line is written, and the loop goes on. The returned report therefore mixes
     * success and failure lines in run order.
     */
    public String executeTaggingRuleUpsert(
        EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> typeOfOperationToTaggingRuleRequest,
        String userTechnicalId,
        String organizationId,
        boolean batchMode
    ) {

        // The same builder is passed to the executor, which appends the success lines. Failure
        // lines are appended here.
        StringBuilder resultLog = new StringBuilder();
        typeOfOperationToTaggingRuleRequest
            .forEach((operationType, taggingRuleRequest) -> taggingRuleRequest
                .forEach(request -> {
                    try {
                        taggingRuleUpsertExecutor.processTaggingRuleRequest(operationType, request, userTechnicalId, organizationId, batchMode, resultLog);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        // The constant name is lower-cased as it is. For example, a failed update
                        // of tag x appends "Failed to update_tagging_rule Tagging Rule: x. Error:
                        // " followed by the exception message.
                        resultLog.append("Failed to ").append(operationType.toString().toLowerCase())
                            .append(" Tagging Rule: ").append(request.getTagName())
                            .append(". Error: ").append(e.getMessage()).append("\n");
                    }
                }));

        return resultLog.toString();
    }

    /**
     * Prepares JSON file with exported taggingRules.
     *
     * @param taggingRuleIds list of taggingRule ids to export
     * @return byte array representing JSON file
     */
    public byte[] prepareExport(List<String> taggingRuleIds, String organizationId, boolean batchMode) {
        log.debug("#prepareExport: taggingRuleIds={}, organizationId={}", taggingRuleIds, organizationId);
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTaggingRuleIds(taggingRuleIds);
        // Export sets this flag on its search; the import lookup above does not.
        taggingRuleSearchCriteria.setInitAgents(true);
        List<TaggingRule> taggingRules = this.taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);
        // A new export mapper and a new ObjectMapper are created on each call rather than
        // injected.
        TaggingRuleExportMapper taggingRuleExportMapper = new TaggingRuleExportMapper();
        List<TaggingRuleDataExchange> taggingRuleDataExchanges = taggingRuleExportMapper.mapList(taggingRules);

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // will print json in pretty format
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
            String jsonString = objectMapper.writeValueAsString(taggingRuleDataExchanges);
            // Encoding the String with getBytes as UTF-8 yields valid UTF-8, so an exported file
            // passes the UTF-8 check that the import applies.
            return jsonString.getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Error while serializing TaggingRule list to JSON", e);
            throw new RuntimeException("Failed to serialize TaggingRule list to JSON", e);
        }
    }

    /**
     * Builds one suggestion entry: the platform plus the system ids of its agents, in the order
     * the DAO returned them.
     */
    private PlatformToSuggestedAgents createPlatformToSuggestedAgents(Map.Entry<Platform, List<Agent>> platformToAgents) {
        PlatformToSuggestedAgents platformToSuggestedAgents = new PlatformToSuggestedAgents();
        List<String> agentSystemIds = platformToAgents.getValue()
            .stream()
            .map(Agent::getSystemId)
            .collect(Collectors.toList());
        platformToSuggestedAgents.setAgentSystemIds(agentSystemIds);
        platformToSuggestedAgents.setPlatform(platformToAgents.getKey());
        return platformToSuggestedAgents;
    }

    /**
     * Example: requests for tags A and B, with a stored rule for A whose id is 7. A gets id 7 and
     * lands in UPDATE_TAGGING_RULE, and B lands in CREATE_TAGGING_RULE. Duplicate tag names in the
     * input are grouped separately, one request each.
     */
    private EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> groupRequestsPerOperationType(
        List<TaggingRuleRequest> taggingRuleRequests, Map<String, TaggingRule> tagNameToTaggingRule
    ) {
        EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> typeOfOperationToTaggingRuleRequests =
            new EnumMap<>(TYPE_OF_OPERATION.class);

        Map<TYPE_OF_OPERATION, List<TaggingRuleRequest>> groupedRequests = taggingRuleRequests.stream()
            .peek(request -> {
                if (tagNameToTaggingRule.containsKey(request.getTagName())) {
                    TaggingRule existingRule = tagNameToTaggingRule.get(request.getTagName());
                    request.setId(existingRule.getId());
                }
            })
            .collect(Collectors.groupingBy(taggingRuleRequest -> {
                // This uses the same containsKey test as the peek step, so every request in the
                // update group carries its stored rule's id.
                if (tagNameToTaggingRule.containsKey(taggingRuleRequest.getTagName())) {
                    return TYPE_OF_OPERATION.UPDATE_TAGGING_RULE;
                }
                return TYPE_OF_OPERATION.CREATE_TAGGING_RULE;
            }));

        // Copying into an EnumMap fixes the iteration order to the enum's declaration order. An
        // operation with no requests gets no key.
        typeOfOperationToTaggingRuleRequests.putAll(groupedRequests);
        return typeOfOperationToTaggingRuleRequests;
    }

    /**
     * Deserializes JSON payload to list of objects
     * that represent TaggingRules
     * In case taggingRule has incorrect UTF-8 character, an exception will be thrown
     *
     * @param payload bytes read from JSON file
     * @return list of taggingRules that were deserialized from payload
     */
    private List<TaggingRuleDataExchange> deserializePayloadToTaggingRuleDataExchanges(byte[] payload) {
        try {
            // The UTF-8 check runs first. Its IllegalArgumentException is not an IOException, so
            // it passes the catch below unchanged.
            checkIfPayloadIsValidUTF8(payload);
            ObjectMapper objectMapper = new ObjectMapper();
            // The mix-in supplies Jackson annotations for TaggingRuleDataExchange to this mapper
            // instance only.
            objectMapper.addMixIn(TaggingRuleDataExchange.class, TaggingRuleDataExchangeMixIn.class);

            List<TaggingRuleDataExchange> taggingRuleDataExchanges = objectMapper.readValue(
                payload,
                new TypeReference<List<TaggingRuleDataExchange>>() {
                }
            );

            // Rejects both an empty JSON array and a top-level JSON null, for which readValue
            // returns null.
            if (CollectionUtils.isEmpty(taggingRuleDataExchanges)) {
                String errorMsg = "payload doesnt contain any valid taggingRules";
                log.error(errorMsg);
                throw new TaggingRuleDataExchangeException(errorMsg);
            }

            return taggingRuleDataExchanges;
        } catch (IOException e) {
            log.error("Error while deserializing JSON to taggingRules list.", e);
            throw new TaggingRuleDataExchangeException("Failed to deserialize JSON to taggingRule list.", e);
        }
    }

    /**
     * Attempt to create a CharsetDecoder configured to report malformed or unmappable characters
     * and decode the bytes with it; invalid UTF-8 input leads to an IllegalArgumentException
     *
     * @param bytes to be checked
     */
    private void checkIfPayloadIsValidUTF8(byte[] bytes) {
        // A new decoder is made on each call, because a CharsetDecoder holds decoding state.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        // REPORT makes decode throw on bad bytes instead of substituting replacement characters,
        // which would let bad input pass silently.
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            // The decoded characters are discarded; the call serves only as a check. A null array
            // fails in ByteBuffer.wrap with a NullPointerException before any decoding.
            decoder.decode(byteBuffer);
        } catch (CharacterCodingException e) {
            log.error(e.getMessage());
            throw new IllegalArgumentException("Invalid UTF-8 encoding detected", e);
        }
    }

    public TaggingRuleDataExchangeService(
        final TaggingRuleDao taggingRuleDao,
        final TaggingRuleImportMapper taggingRuleImportMapper,
        final TaggingRuleUpsertExecutor taggingRuleUpsertExecutor,
        final TaggingRuleValidator taggingRuleValidator,
        final AgentDao agentDao
    ) {
        this.taggingRuleDao = taggingRuleDao;
        this.taggingRuleImportMapper = taggingRuleImportMapper;
        this.taggingRuleUpsertExecutor = taggingRuleUpsertExecutor;
        this.taggingRuleValidator = taggingRuleValidator;
        this.agentDao = agentDao;
    }

    /**
     * Declaration order sets the EnumMap iteration order, so updates run before creates. The
     * constant's toString, lower-cased, appears in failure report lines.
     */
    public enum TYPE_OF_OPERATION {
        UPDATE_TAGGING_RULE, CREATE_TAGGING_RULE
    }
}
