/*
 * Defines an alert payload that adds error text, an error hash and two optional metadata blocks to
 * the fields inherited from AlertDto. Jackson annotations fix the JSON property order and the XML
 * shape. Whether each metadata block is written depends on the serialization view the writer
 * activates. The nested classes are plain holders that are filled through their Lombok setters.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder({"agentSystemId", "platform", "alertType", "possibleAlertTypes", "alertId", "groupId", "ruleId", "consumerId", "alertTime", "dayOfWeek", "supportsReprocessing", "rule", "notificationMessage", "errorMessage", "simplifiedErrorMessage", "errorHash", "scenarioMetadata", "messageMetadata"})
public class CpiAlert extends AlertDto {

    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
    // Written only when the active view is AlertWithScenarioMetadata or a subtype of it. With no
    // view active, Jackson includes it like any other field.
    @JsonView(AlertSerializer.SerializationViews.AlertWithScenarioMetadata.class)
    private ScenarioMetadata scenarioMetadata;
    // Follows the same view rule, keyed to AlertWithMessageMetadata instead.
    @JsonView(AlertSerializer.SerializationViews.AlertWithMessageMetadata.class)
    private MessageMetadata messageMetadata;

    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({"integrationFlowName", "integrationFlowVersion", "integrationPackageName", "relatedIntegrationObjectId"})
    public static class ScenarioMetadata {

        private String integrationFlowName;
        private String integrationFlowVersion;
        private String integrationPackageName;
        private String relatedIntegrationObjectId;
    }

    @Getter
    @Setter
    @ToString
    public static class CpiCustomHeaderDto {

        /**
         * Maps one header to XML as an attribute plus element text. For example, name "a" and
         * value "b" give <customHeader name="a">b</customHeader>.
         */
        @JacksonXmlProperty(isAttribute = true)
        private String name;
        @JacksonXmlText
        private String value;
    }

    // The property order leaves out restartable, restartPayloadAttachmentId and customHeaders, so
    // Jackson writes those three after all the listed ones.
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({"messageId", "lastErrorModelStepId", "status", "customStatus", "logLevel", "logStart", "logEnd", "applicationMessageId", "applicationMessageType",
            "sender", "receiver", "alternateWebLink", "firstLoggedPayloadAttachmentId"})
    public static class MessageMetadata {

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
        // A primitive, so it is always written and reads false when never set.
        private boolean restartable;
        private String restartPayloadAttachmentId;
        private String firstLoggedPayloadAttachmentId;
        // In XML the list becomes one <customHeaders> wrapper holding a <customHeader> element per
        // entry.
        @JacksonXmlProperty(localName = "customHeader")
        @JacksonXmlElementWrapper(localName = "customHeaders")
        private List<CpiCustomHeaderDto> customHeaders;
    }
}
