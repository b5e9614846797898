/*
 * Numbered message processing stages whose display title depends on the processing type.
 * Asynchronous and undefined types use one set of titles and best-effort uses another. Lookup by
 * stage number is strict and throws on an unknown number, and the JSON reader relies on it for
 * object input.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Serialized as an object carrying stageNumber, and read back from it (or from the constant's
 * name); the title getters are ignored by JSON.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum MessageProcessingStage {
    NONE("0"),
    BEFORE_SENDER_MAPPING("1"),
    AFTER_SENDER_MAPPING("2"),
    SYNC_SERVICE_RESPONSE("3"),
    AFTER_RESULT_MAPPING("4");

    private String stageNumber;

    MessageProcessingStage(String stageNumber) {
        this.stageNumber = stageNumber;
    }

    public String getStageNumber() {
        return stageNumber;
    }

    /**
     * Compares exact strings, so "01" or " 1" does not match BEFORE_SENDER_MAPPING; null matches
     * nothing and throws.
     */
    public static MessageProcessingStage fromStageNumber(String stageNumber) {
        for (MessageProcessingStage stage : values()) {
            if (stage.getStageNumber().equals(stageNumber)) {
                return stage;
            }
        }
        throw new IllegalArgumentException(
            String.format("Wrong input parameter '%s'. Stage with provided stage number doesn't exist.", stageNumber)
        );
    }

    @JsonCreator
    public static MessageProcessingStage fromValue(final JsonNode jsonNode) {
        // Object nodes use the "stageNumber" field, e.g. {"stageNumber":"3"} gives
        // SYNC_SERVICE_RESPONSE. Any other node is read as text and passed to valueOf, so an
        // unknown name throws IllegalArgumentException rather than returning null.
        return jsonNode.isObject() ? fromStageNumber(jsonNode.get("stageNumber").asText()) : valueOf(jsonNode.asText());
    }

    /**
     * EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER and UNDEFINED use the asynchronous titles and
     * BEST_EFFORT the synchronous ones; a null type throws NullPointerException at the switch.
     */
    public String getTitle(ProcessingType processingType) {
        switch (processingType) {
            case EXACTLY_ONCE:
            case EXACTLY_ONCE_IN_ORDER:
            case UNDEFINED:
                return getAsyncTitle();
            case BEST_EFFORT:
                return getSyncTitle();
            default:
                throw new IllegalArgumentException("Unexpected processing type: " + processingType.name());
        }
    }

    @JsonIgnore
    public String getAsyncTitle() {
        // AFTER_SENDER_MAPPING and AFTER_RESULT_MAPPING share "Response Mapping" here, so an
        // asynchronous title cannot be traced back to a single stage.
        switch (this) {
            case NONE:
                return "NONE";
            case BEFORE_SENDER_MAPPING:
                return "Inbound Request Mapping";
            case AFTER_SENDER_MAPPING:
                return "Response Mapping";
            case SYNC_SERVICE_RESPONSE:
                return "Sync Service Response Mapping";
            case AFTER_RESULT_MAPPING:
                return "Response Mapping";
            default:
                throw new IllegalArgumentException("Wrong stage for async process: " + this.name());
        }
    }

    @JsonIgnore
    public String getSyncTitle() {
        // Differs from the asynchronous set only for AFTER_SENDER_MAPPING, which becomes "Request
        // Mapping".
        switch (this) {
            case NONE:
                return "NONE";
            case BEFORE_SENDER_MAPPING:
                return "Inbound Request Mapping";
            case AFTER_SENDER_MAPPING:
                return "Request Mapping";
            case SYNC_SERVICE_RESPONSE:
                return "Sync Service Response Mapping";
            case AFTER_RESULT_MAPPING:
                return "Response Mapping";
            default:
                throw new IllegalStateException("Wrong stage for sync process: " + this.name());
        }
    }
}
