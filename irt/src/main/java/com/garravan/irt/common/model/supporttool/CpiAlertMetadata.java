/*
 * Carries the details of a CPI alert: its full, simplified and hashed error text, plus optional
 * nested scenario and message details. It reports a fixed platform and the two alert types it may
 * take. It offers reprocessing only for message alerts whose message is restartable. Both nested
 * classes are Serializable, have Lombok equality and a fixed JSON property order.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.Platform;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
public class CpiAlertMetadata extends AlertMetadata {

    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
    private ScenarioMetadata scenarioMetadata;
    private MessageMetadata messageMetadata;

    @Override
    public Platform getPlatform() {
        return Platform.CPI;
    }

    @Override
    public List<AlertType> getPossibleAlertTypes() {
        // The list always has two entries, the scenario type first and then the message type.
        return Arrays.asList(AlertType.CPI_SCENARIO_ALERT, AlertType.CPI_MESSAGE_ALERT);
    }

    @Override
    public boolean isSupportsReprocessing() {
        // alertType must be set, or equals throws; because && short-circuits, messageMetadata is
        // read only for message alerts, so scenario alerts may leave it null.
        return alertType.equals(AlertType.CPI_MESSAGE_ALERT) && messageMetadata.isRestartable();
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @JsonPropertyOrder({"integrationFlowName", "integrationFlowVersion", "integrationPackageName", "relatedIntegrationObjectId"})
    public static class ScenarioMetadata implements Serializable {
        private String integrationFlowName;
        private String integrationFlowVersion;
        private String integrationPackageName;
        private String relatedIntegrationObjectId;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @JsonPropertyOrder({"messageId", "lastErrorModelStepId", "status", "customStatus", "logLevel", "logStart", "logEnd", "applicationMessageId", "applicationMessageType",
        "sender", "receiver", "alternateWebLink", "firstLoggedPayloadAttachmentId", "customHeaders"})
    public static class MessageMetadata implements Serializable {

        private String messageId;
        private String lastErrorModelStepId;
        private String status;
        private String customStatus;
        private String logLevel;
        private Date logStart;
        private Date logEnd;
        private String applicationMessageId;
        private String applicationMessageType;
        private String sender;
        private String receiver;
        private String alternateWebLink;
        private boolean restartable;
        // Jackson neither writes nor reads this field, so it never appears in JSON.
        @JsonIgnore
        private String restartPayloadAttachmentId;
        private String firstLoggedPayloadAttachmentId;
        private List<CpiCustomHeader> customHeaders;

        // This replaces the Lombok getter and creates an empty list on first call, so callers can
        // add headers without a null check.
        public List<CpiCustomHeader> getCustomHeaders() {
            if (customHeaders == null) {
                customHeaders = new ArrayList<>();
            }
            return customHeaders;
        }
    }
}
