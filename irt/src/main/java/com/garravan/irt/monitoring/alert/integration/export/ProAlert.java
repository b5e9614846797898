/*
 * Defines an alert payload with error classification fields and two optional metadata blocks, one
 * for scenario details and one for message details, added to the inherited alert fields. Each
 * metadata block is written only under its serialization view. The property orders fix how Jackson
 * lays out the fields of the alert and of both blocks.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder({"agentSystemId", "platform", "alertType", "possibleAlertTypes", "alertId", "groupId", "ruleId", "consumerId", "alertTime", "dayOfWeek", "supportsReprocessing", "rule", "notificationMessage", "piRuleId", "errorCategory",
        "errorCode", "errorLabel", "errorMessage", "simplifiedErrorMessage", "errorHash", "scenarioMetadata", "messageMetadata"})
public class ProAlert extends AlertDto {

    private String piRuleId;
    private String errorCategory;
    private String errorCode;
    private String errorLabel;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
    // This ScenarioMetadata is ProAlert's own nested class, distinct from CpiAlert's, though both
    // are gated by the same AlertWithScenarioMetadata view.
    @JsonView(AlertSerializer.SerializationViews.AlertWithScenarioMetadata.class)
    private ScenarioMetadata scenarioMetadata;
    // Gated by the AlertWithMessageMetadata view in the same way. This MessageMetadata has a
    // different field set from CpiAlert's.
    @JsonView(AlertSerializer.SerializationViews.AlertWithMessageMetadata.class)
    private MessageMetadata messageMetadata;

    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({"scenarioId", "channelParty", "channelService", "channelName", "adapterType", "adapterNamespace", "relatedIntegrationObjectType", "relatedIntegrationObjectName", "relatedIntegrationObjectId"})
    public static class ScenarioMetadata {

        private String scenarioId;
        private String channelParty;
        private String channelService;
        private String channelName;
        private String adapterType;
        private String adapterNamespace;
        private String relatedIntegrationObjectType;
        private String relatedIntegrationObjectName;
        private String relatedIntegrationObjectId;
    }

    // Every field appears in the property order, so the output follows it exactly, with
    // restartable and cancelable coming after toService.
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({"messageId", "referenceId", "parentId", "messageKey", "direction", "qualityOfService", "startTime", "status", "monitoringUrl", "timesFailed", "fromParty", "fromService", "interfaceName",
            "interfaceNamespace", "toParty", "toService", "restartable", "cancelable", "payloadAttachmentId"})
    public static class MessageMetadata {

        private String messageId;
        private String referenceId;
        private String parentId;
        private String messageKey;
        private String direction;
        private String qualityOfService;
        private Date startTime;
        private String status;
        private String monitoringUrl;
        // A primitive int, so an unset count is written as 0 and cannot be told apart from a real
        // zero.
        private int timesFailed;
        private String fromParty;
        private String fromService;
        private String interfaceName;
        private String interfaceNamespace;
        private String toParty;
        private String toService;
        // Lombok generates isRestartable and isCancelable for these primitives, which Jackson maps
        // back to the restartable and cancelable properties.
        private boolean restartable;
        private boolean cancelable;
        private String payloadAttachmentId;
    }
}
