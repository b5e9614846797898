/*
 * Enumerates processing types, each with a title and a short name, and converts between them:
 * exact lookups by title or short name, a partial search over short names, and Jackson input from
 * a constant name or an object with a title.
 * getMessageProcessingTypeFromScenarioProcessingTypeAndStage reduces a bridge type to the plain
 * type a message has at a given MessageProcessingStage, and resolveLogConditionValue turns that
 * result into a code. getBridgeProcessingTypeByProcessingType goes the other way, from a plain
 * type to its bridge. The remaining static checks sort types into groups.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * With OBJECT shape Jackson writes each constant as an object built from its getters, title and
 * shortName, and fromValue reads the title back from such an object.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ProcessingType {

    UNDEFINED("Undefined", "Undefined"),
    EXACTLY_ONCE("ExactlyOnce", "EO"),
    EXACTLY_ONCE_IN_ORDER("ExactlyOnceInOrder", "EOIO"),
    BEST_EFFORT("BestEffort", "BE"),
    ASYNC_SYNC_BRIDGE_EO("AsyncSyncBridgeEO", "EO (Async/Sync Bridge)"),
    ASYNC_SYNC_BRIDGE_EOIO("AsyncSyncBridgeEOIO", "EOIO (Async/Sync Bridge)"),
    SYNC_ASYNC_BRIDGE("SyncAsyncBridge", "BE (Sync/Async Bridge)");

    /**
     * title is what fromTitle and the JSON object form match, while shortName is what
     * fromShortName and the partial search match.
     */
    private String title;

    private String shortName;

    ProcessingType(String title, String shortName) {
        this.title = title;
        this.shortName = shortName;
    }

    public String getTitle() {
        return title;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Case-insensitive substring search over short names, in declaration order; blank input yields
     * null rather than an empty list. For example "eo" matches EO, EOIO, EO (Async/Sync Bridge)
     * and EOIO (Async/Sync Bridge), while "be" matches only BE and BE (Sync/Async Bridge).
     */
    public static List<ProcessingType> convertFromPartOfShortName(String partOfShortName) {
        if (StringUtils.isBlank(partOfShortName)) {
            return null;
        }
        List<ProcessingType> enumElements = new ArrayList<>();
        for (ProcessingType processingType : values()) {
            if (StringUtils.containsIgnoreCase(processingType.shortName, partOfShortName)) {
                enumElements.add(processingType);
            }
        }
        return enumElements;
    }

    /**
     * Exact, case-sensitive match; an unknown or null short name throws IllegalArgumentException
     * instead of returning null.
     */
    public static ProcessingType fromShortName(String shortName) {
        for (ProcessingType processingType : values()) {
            if (processingType.getShortName().equals(shortName)) {
                return processingType;
            }
        }
        throw new IllegalArgumentException("Processing type with short name '" + shortName + "' doesn't exist!");
    }

    /**
     * Same contract as fromShortName but against the title, for example "AsyncSyncBridgeEO" gives
     * ASYNC_SYNC_BRIDGE_EO.
     */
    public static ProcessingType fromTitle(String title) {
        for (ProcessingType processingType : values()) {
            if (processingType.getTitle().equals(title)) {
                return processingType;
            }
        }
        throw new IllegalArgumentException("Processing type with title '" + title + "' doesn't exist!");
    }

    /**
     * Maps the scenario type and stage to a message type first, then returns "2" when that is
     * BEST_EFFORT and "1" otherwise; e.g. SYNC_ASYNC_BRIDGE at AFTER_SENDER_MAPPING becomes
     * EXACTLY_ONCE and yields "1".
     */
    public static String resolveLogConditionValue(ProcessingType scenarioProcessingType, MessageProcessingStage stage) {
        ProcessingType messageProcessingType = getMessageProcessingTypeFromScenarioProcessingTypeAndStage(scenarioProcessingType, stage);
        if (messageProcessingType.equals(ProcessingType.BEST_EFFORT)) {
            return "2";
        }
        return "1";
    }

    public static ProcessingType getMessageProcessingTypeFromScenarioProcessingTypeAndStage(ProcessingType scenarioProcessingType, MessageProcessingStage stage) {
        // The three plain types come back unchanged at every stage; only bridge types and
        // UNDEFINED reach the stage switch, where UNDEFINED hits each inner default and throws.
        if (scenarioProcessingType.equals(ProcessingType.EXACTLY_ONCE) ||
                scenarioProcessingType.equals(ProcessingType.EXACTLY_ONCE_IN_ORDER) ||
                scenarioProcessingType.equals(ProcessingType.BEST_EFFORT)) {
            return scenarioProcessingType;
        }
        // Across BEFORE_SENDER_MAPPING, AFTER_SENDER_MAPPING, SYNC_SERVICE_RESPONSE and
        // AFTER_RESULT_MAPPING in that order, SYNC_ASYNC_BRIDGE gives BEST_EFFORT, EXACTLY_ONCE,
        // BEST_EFFORT, BEST_EFFORT; ASYNC_SYNC_BRIDGE_EO gives EXACTLY_ONCE, BEST_EFFORT,
        // BEST_EFFORT, EXACTLY_ONCE; ASYNC_SYNC_BRIDGE_EOIO gives EXACTLY_ONCE_IN_ORDER,
        // BEST_EFFORT, BEST_EFFORT, EXACTLY_ONCE. Any other stage throws.
        switch (stage) {
            case BEFORE_SENDER_MAPPING:
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                        return BEST_EFFORT;
                    case ASYNC_SYNC_BRIDGE_EO:
                        return EXACTLY_ONCE;
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return EXACTLY_ONCE_IN_ORDER;
                    default:
                        throw new IllegalArgumentException(
                                "Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name()
                        );
                }
            case AFTER_SENDER_MAPPING:
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                        return EXACTLY_ONCE;
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return BEST_EFFORT;
                    default:
                        throw new IllegalArgumentException(
                                "Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name()
                        );
                }
            case SYNC_SERVICE_RESPONSE:
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return BEST_EFFORT;
                    default:
                        throw new IllegalArgumentException(
                                "Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name()
                        );
                }
            case AFTER_RESULT_MAPPING:
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                        return BEST_EFFORT;
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        // Both ASYNC_SYNC_BRIDGE types end as EXACTLY_ONCE at this stage, so the
                        // EOIO bridge does not come back as EXACTLY_ONCE_IN_ORDER here.
                        return EXACTLY_ONCE;
                    default:
                        throw new IllegalArgumentException(
                                "Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name()
                        );
                }
            default:
                throw new IllegalArgumentException("Unexpected stage: " + stage.name());
        }
    }

    /**
     * True only for the three plain types; bridge types, UNDEFINED and null give false.
     */
    public static boolean isSuitableForTestCaseRunningWithConfidentialData(ProcessingType processingType) {
        return Arrays.asList(
                ProcessingType.EXACTLY_ONCE, ProcessingType.EXACTLY_ONCE_IN_ORDER, BEST_EFFORT
        ).contains(processingType);
    }

    /**
     * True for EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER and both ASYNC_SYNC_BRIDGE types; BEST_EFFORT,
     * SYNC_ASYNC_BRIDGE, UNDEFINED and null give false.
     */
    public static boolean isAsyncScenario(ProcessingType processingType) {
        return Arrays.asList(
                ProcessingType.EXACTLY_ONCE,
                ProcessingType.EXACTLY_ONCE_IN_ORDER,
                ProcessingType.ASYNC_SYNC_BRIDGE_EO,
                ProcessingType.ASYNC_SYNC_BRIDGE_EOIO
        ).contains(processingType);
    }

    public static boolean isAsyncSyncBridgeScenario(ProcessingType processingType) {
        return Arrays.asList(
                ProcessingType.ASYNC_SYNC_BRIDGE_EO,
                ProcessingType.ASYNC_SYNC_BRIDGE_EOIO
        ).contains(processingType);
    }

    /**
     * Lifts a plain type to its bridge counterpart; bridge types and UNDEFINED come back
     * unchanged, so applying it twice gives the same result as applying it once.
     */
    public static ProcessingType getBridgeProcessingTypeByProcessingType(ProcessingType processingType) {
        switch (processingType) {
            case EXACTLY_ONCE:
                return ProcessingType.ASYNC_SYNC_BRIDGE_EO;
            case EXACTLY_ONCE_IN_ORDER:
                return ProcessingType.ASYNC_SYNC_BRIDGE_EOIO;
            case BEST_EFFORT:
                return ProcessingType.SYNC_ASYNC_BRIDGE;
            default:
                return processingType;
        }
    }

    /**
     * Accepts a JSON string equal to the constant name, such as "BEST_EFFORT", or an object whose
     * title field matches, such as {"title":"BestEffort"}; any other node type, or no match,
     * yields null rather than an error.
     */
    @JsonCreator
    public static ProcessingType fromValue(final JsonNode jsonNode) {
        for (ProcessingType type : values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (type.name().equals(jsonNode.asText())) {
                        return type;
                    }
                    break;
                case OBJECT:
                    if (type.title.equals(jsonNode.get("title").asText())) {
                        return type;
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }
}
