/*
 * Turns an internal Alert model into a document object for export and reads such documents back,
 * choosing a concrete subclass by alert type. fromAlert picks the mapper overload from the model's
 * alert type, while toXmlDoc, toJsonDoc and fromXmlDoc hand off to AlertSerializer, which picks a
 * Jackson view so that fields tagged with @JsonView are written only when asked for. The nested
 * RuleMetadata and Attachment types and the Type and Platform enums shape the document, and the
 * enums map from model enums by constant name.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.monitoring.alert.integration.export.AlertSerializer.SerializationViews;
import com.garravan.irt.monitoring.alert.integration.export.mapper.AlertExportMapper;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dto object for exporting alerts to another system
 */
@Setter
@ToString
@Getter
@JacksonXmlRootElement(localName = "alert")
@NoArgsConstructor
public abstract class AlertDto {

    protected String agentSystemId;
    protected Platform platform;
    protected Type alertType;
    /**
     * In XML the list is written as a possibleAlertTypes wrapper element holding one repeated type
     * element per entry.
     */
    @JacksonXmlProperty(localName = "type")
    @JacksonXmlElementWrapper(localName = "possibleAlertTypes")
    protected List<Type> possibleAlertTypes;
    protected String alertId;
    protected String groupId;
    protected String ruleId;
    protected String consumerId;
    protected Date alertTime;
    protected int dayOfWeek;
    protected boolean supportsReprocessing;
    protected RuleMetadata rule;
    @JsonView({
        SerializationViews.AlertWithNotificationMessage.class
    })
    protected String notificationMessage;
    @JacksonXmlProperty(localName = "attachment")
    @JacksonXmlElementWrapper(localName = "attachments")
    protected List<Attachment> attachments;

    /**
     * Creates the list on first access and stores it, so callers can add to the returned list and
     * Jackson writes an empty attachments element instead of null.
     */
    public List<Attachment> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }

    /**
     * The metadata is cast to the class that matches the alert type, so metadata of another class
     * raises ClassCastException. A null alert type makes the enum switch throw
     * NullPointerException, and any AlertType constant not listed reaches the default branch.
     */
    public static AlertDto fromAlert(Alert alertModel) {
        AlertExportMapper alertExportMapper = AlertExportMapper.INSTANCE;
        switch (alertModel.getAlertType()) {
            case PRO_SCENARIO_ALERT:
            case PRO_MESSAGE_ALERT:
                return alertExportMapper.prepareAlertForExport((ProAlertMetadata) alertModel.getConcreteAlertMetadata());
            case CPI_SCENARIO_ALERT:
            case CPI_MESSAGE_ALERT:
                return alertExportMapper.prepareAlertForExport((CpiAlertMetadata) alertModel.getConcreteAlertMetadata());
            case API_MGMT_ALERT:
                return alertExportMapper.prepareAlertForExport((ApiManagementAlertMetadata) alertModel.getConcreteAlertMetadata());
            case CPI_METRIC_ALERT:
                return alertExportMapper.prepareAlertForExport((MetricAlertMetadata) alertModel.getConcreteAlertMetadata());
            default:
                throw new IllegalArgumentException("Unexpected alert type: " + alertModel.getAlertType());
        }
    }

    /**
     * The concrete subclass is chosen from the first alertType element found in the raw text.
     */
    public static AlertDto fromXmlDoc(String xmlDoc) throws IOException {
        return AlertSerializer.fromXmlDoc(xmlDoc);
    }

    public String toXmlDoc(boolean withAttachmentsPayload) throws JsonProcessingException {
        return AlertSerializer.toXmlDoc(this, withAttachmentsPayload, false);
    }

    /**
     * Unlike toXmlDoc, this lets the caller include the notification message.
     */
    public String toJsonDoc(boolean withAttachmentsPayload, boolean withNotificationMessage) throws JsonProcessingException {
        return AlertSerializer.toJsonDoc(this, withAttachmentsPayload, withNotificationMessage);
    }

    /**
     * The property order fixes the output sequence as id, title, labels and then criticality.
     */
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({
        "id",
        "title",
        "labels",
        "criticality"
    })
    public static class RuleMetadata {

        private String id;
        private String title;
        @JacksonXmlProperty(localName = "label")
        @JacksonXmlElementWrapper(localName = "labels")
        private List<String> labels;
        private int criticality;

    }

    @Getter
    @Setter
    @ToString
    public static class Attachment {

        private String id;
        private String name;
        /**
         * The file name, extension and payload are written only under views that extend
         * AlertWithAttachmentPayloads, so a plain export lists only attachment id and name.
         */
        @JsonView({
            SerializationViews.AlertWithAttachmentPayloads.class
        })
        private String fileNameWithExtension;
        @JsonView({
            SerializationViews.AlertWithAttachmentPayloads.class
        })
        private String extension;
        @JsonView({
            SerializationViews.AlertWithAttachmentPayloads.class
        })
        @ToString.Exclude
        private String payload;
        /**
         * The raw bytes are never serialized, and both payload forms are left out of toString
         * output.
         */
        @JsonIgnore
        @ToString.Exclude
        private byte[] originalPayload;

    }

    /**
     * The constant names must match AlertType names exactly, because fromAlertType maps them with
     * valueOf.
     */
    public enum Type {
        PRO_MESSAGE_ALERT, PRO_SCENARIO_ALERT,
        CPI_MESSAGE_ALERT, CPI_METRIC_ALERT, CPI_SCENARIO_ALERT,
        API_MGMT_ALERT;

        public static Type fromAlertType(AlertType alertType) {
            if (alertType == null) {
                return null;
            }
            // valueOf throws IllegalArgumentException when AlertType has a constant with no
            // same-named Type.
            return Type.valueOf(alertType.name());
        }

        public static List<Type> fromAlertTypes(List<AlertType> alertTypes) {
            if (alertTypes == null) {
                return null;
            }
            List<Type> transformed = new ArrayList<>();
            // Order is kept, and a null element becomes a null entry in the result.
            alertTypes.forEach(alertTypeToTransform -> transformed.add(fromAlertType(alertTypeToTransform)));
            return transformed;
        }
    }

    public enum Platform {
        PRO, CPI, API_MANAGEMENT, API_HUB;

        /**
         * There is no null check here, so a null agentPlatform throws NullPointerException, and a
         * name with no matching constant makes valueOf throw.
         */
        public static Platform fromAgentPlatform(com.garravan.irt.common.model.enumeration.Platform agentPlatform) {
            return Platform.valueOf(agentPlatform.name());
        }
    }

}
