/*
 * Carries recording settings in the public v1 REST API. Jackson binds request JSON to it, Lombok
 * generates the accessors and toString, and the Schema annotations feed the OpenAPI description.
 * Fields omitted from JSON keep Java defaults: messageCount reads 0 and the flags false, while
 * recordingPeriod, the strings, the enum and the sets are null. The three filter sets have
 * hand-written setters that tell Jackson to build a sorted set.
 * RecordingConfigurationStructMapperV1Impl copies these fields to and from the internal model.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;
import java.util.SortedSet;

@SuppressWarnings("Duplicates")
@Getter
@Setter
@ToString
public class RecordingConfigurationV1 {

    @Schema(description = "Count of inbound messages to record")
    private int messageCount;

    @Schema(description = "Enables 'per message/partner combination' strategy. Configured amount of message groups will be recorded per each unique message/partner combination in specified recording period. If recording uses historical lookup strategy, that historic lookup period will be used instead ofthe recording period.")
    private boolean enablePerMessageAndPartnerCombinationStrategy;

    @Schema(description = "Recording period in hours. Used when 'per message/partner combination' strategy is enabled and future lookup strategy is used")
    private Integer recordingPeriod;

    @Schema(description = "For XML message type you can place xPath expression, message part will be parsed using that expression, or use some constant value. For other message types (non XML) you can define constant value only", example = "message_1")
    private String messageExpression;

    @Schema(description = "For XML message type you can place xPath expression, message part will be parsed using that expression, or use some constant value. For other message types (non XML) you can define constant value only", example = "/orders/order/receiver")
    private String partnerExpression;

    @Schema(description = "Collection of message values")
    private Set<String> messageFilter;

    @Schema(description = "Collection of partner values")
    private Set<String> partnerFilter;

    @Schema(description = "Xpath expressions divided by semicolon. Applied to messages to determine their order. Required if some messages have identical interface metadata", example = "/message/id;//invoice/number")
    private String orderExpressions;

    @Schema(description = "If enabled, order number will be calculated using alphanumeric strategy (default is digital)")
    private boolean useAlphaNumericOrderNumber;

    @Schema(description = "If enabled, order number won't be calculated if message group has only one outbound message")
    private boolean dontCalculateOrderNumberForSingleEntry;

    @Schema(description = "If enabled, synchronous service response will be (PRO agents only)")
    private boolean record3rdStageMessage;

    @Schema(description = "Record payloads logged by the adapter if possible. Use only if you want to create a test case that should be migrated to CPI.")
    private boolean recordAdapterPayloadsIfPossible;

    @Schema(description = "Download MPL attachments, persisted messages and data store entries and treat them as messages (only for CPI)")
    private boolean downloadMplAttachments;

    @Schema(description = "Include or exclude run steps from 'runStepsFilter' (only for CPI). Default value is EXCLUDE_RUN_STEPS.")
    private RunStepsSelectionStrategy runStepsSelectionStrategy;

    @Schema(description = "These steps are included or excluded depending on the value of 'runStepsSelectionStrategy' (only for CPI). Default value is empty list. EXCLUDE_RUN_STEPS + empty list means record everything")
    private Set<String> runStepsFilter;

    @Schema(description = "Record only finishing run steps (only for CPI). Default value is false. If true, all intermediate steps will be skipped. If true, 'runStepsSelectionStrategy' and 'runStepsFilter' will be ignored")
    private boolean useOnlyFinishingRunSteps;

    @Schema(description = "Record messages for all IFlows in the chain (only for CPI). Default value is false. If true, messages related to all subsequent IFlows will be recorded.")
    private boolean recordIFlowChain;

    /**
     * Lombok does not generate a setter whose name already exists, so this one replaces it and
     * carries the annotation. Jackson then binds the JSON array to a SortedSet, which drops
     * duplicates and orders the elements, so ["b","a","b"] becomes [a, b].
     */
    @JsonDeserialize(as = SortedSet.class)
    public void setMessageFilter(Set<String> messageFilter) {
        this.messageFilter = messageFilter;
    }

    /**
     * Same sorted-set binding as messageFilter. The mapper later copies the set into a HashSet, so
     * the order is not kept in the internal model.
     */
    @JsonDeserialize(as = SortedSet.class)
    public void setPartnerFilter(Set<String> partnerFilter) {
        this.partnerFilter = partnerFilter;
    }

    /**
     * Same sorted-set binding as the other two filters, applied to run-step names.
     */
    @JsonDeserialize(as = SortedSet.class)
    public void setRunStepsFilter(Set<String> runStepsFilter) {
        this.runStepsFilter = runStepsFilter;
    }
}
