/*
 * Holds alert details for the PRO platform, adding error fields and nested scenario and message
 * metadata to the AlertMetadata base. Overrides fix the platform and the allowed alert types.
 * Reprocessing support combines the inherited alertType with the message metadata's restartable
 * flag. Both nested classes are serializable value holders whose JSON field order is set by
 * annotations.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.Platform;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * callSuper makes toString include the inherited AlertMetadata fields before these.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ProAlertMetadata extends AlertMetadata {

    private String piRuleId;
    private String errorCategory;
    private String errorCode;
    private String errorLabel;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
    private ScenarioMetadata scenarioMetadata;
    private MessageMetadata messageMetadata;

    @Override
    public Platform getPlatform() {
        return Platform.PRO;
    }

    @Override
    public List<AlertType> getPossibleAlertTypes() {
        // Each call returns a new fixed-size list holding the two PRO alert types, so callers
        // cannot add or remove entries.
        return Arrays.asList(AlertType.PRO_MESSAGE_ALERT, AlertType.PRO_SCENARIO_ALERT);
    }

    @Override
    public boolean isSupportsReprocessing() {
        // alertType must be non-null here. Because of the short-circuit, messageMetadata is read
        // only for a message alert, so a scenario alert without message metadata simply yields
        // false.
        return alertType.equals(AlertType.PRO_MESSAGE_ALERT) && messageMetadata.isRestartable();
    }

    @JsonPropertyOrder({"scenarioId", "channelParty", "channelService", "channelName", "adapterType",
        "adapterNamespace", "relatedIntegrationObjectType", "relatedIntegrationObjectName", "relatedIntegrationObjectId"})
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ScenarioMetadata implements Serializable {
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

    @JsonPropertyOrder({"messageId", "referenceId", "parentId", "messageKey", "direction", "qualityOfService",
        "startTime", "status", "monitoringUrl", "timesFailed", "fromParty", "fromService",
        "interfaceName", "interfaceNamespace", "toParty", "toService", "restartable", "cancelable",
        "payloadAttachmentId"})
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MessageMetadata implements Serializable {
        private String messageId;
        private String referenceId;
        private String parentId;
        private String messageKey;
        private String direction;
        private String qualityOfService;
        private Date startTime;
        private String status;
        private String monitoringUrl;
        // As a primitive, this is 0 when never set.
        private int timesFailed;
        private String fromParty;
        private String fromService;
        private String interfaceName;
        private String interfaceNamespace;
        private String toParty;
        private String toService;
        // This defaults to false, which makes isSupportsReprocessing return false until it is set.
        private boolean restartable;
        private boolean cancelable;
        private String payloadAttachmentId;
    }
}
