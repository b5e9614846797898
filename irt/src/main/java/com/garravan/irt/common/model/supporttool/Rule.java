/*
 * Models an alert rule: which consumer step and XPath it matches, how a notification is written
 * and sent, what action to take, and flags such as enabled and the retry limit. Like Reprocess, it
 * keeps additionalData as a raw JSON string with a lazily parsed cache that is left out of JSON.
 * Here a null string parses to an empty AdditionalData rather than null. The intended order is to
 * read the object from getDeserializedAdditionalData, change it, then call
 * serializeAdditionalData() so the string reflects the change before it is saved. TestXmlType
 * lists the sample alert kinds offered for each Platform.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * The model to describes Rules for alerts. Has the following fields:
 * - consumerId : identification of the Consumer which this rule is associated with
 * - stepNum: step number to verify the rule against
 * - xpath: Xpath to apply for the rule
 * - namespace: namespace of the xml document
 * - message: custom message template, the default template is used when it is blank
 * - subject:  custom subject for the notification
 * - mailRecipient: recipient of the alert notifications
 * - action: Rule's action - MessageAction, NOTHING by default
 * - criticality: int value describing the importance of the rule
 * - initialStatus: AlertStatus - on what status alert must be set on creation
 * - maxReprocessRetries: value describing how many attempts to restart the errored message
 * - isLookupInboundMessage: indicates whether inbound message is looked up
 *</pre>
 */
public class Rule extends AbstractEntity {

    /**
     * Placeholders in ${...} hold paths into an alert document such as /alert/alertTime; this
     * class only returns the text and does not expand them.
     */
    private static final String DEFAULT_MESSAGE_TEMPLATE = "Alert received from agent '${/alert/agentSystemId}':\n" +
            "Alert time: ${/alert/alertTime},\n" +
            "Alert type: ${/alert/alertType},\n" +
            "Error message: ${/alert/errorMessage}";

    private String consumerId;
    private int stepNum;
    private String xpath;
    private String namespace;
    private String message;
    private String subject;
    private String mailRecipient;

    /**
     * The default applies only with the no-argument constructor; the full constructor stores
     * whatever it is given, including null.
     */
    private MessageAction action = MessageAction.NOTHING;

    private int criticality;

    private String testXml;

    private AlertStatus initialStatus;
    private int maxReprocessRetries = Reprocess.MAX_REPROCESS_RETRIES_DEFAULT;

    private boolean lookupInboundMessage;

    /**
     * New rules built with the no-argument constructor start enabled.
     */
    private boolean enabled = true;

    private Date creationDate;
    private String createdBy;

    /**
     * Starts at 0; the unit is not defined by this class.
     */
    private int muteSimilarNotificationsPeriod = 0;
    private boolean doNotSendNotificationsAutomatically;

    @JsonIgnore
    private String organizationId;

    /**
     * Raw JSON of AdditionalData; it is kept in step with the cache only by setAdditionalData and
     * serializeAdditionalData().
     */
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private Platform platform;

    private Consumer consumer;

    private List<ExternalIntegration> externalIntegrations;

    /**
     * Any blank value, whether null, empty or whitespace only, falls back to the default template,
     * so a blank custom message can never be read back through this getter. For example, a stored
     * value of "  " returns DEFAULT_MESSAGE_TEMPLATE.
     */
    public String getMessage() {
        if (StringUtils.isNotBlank(message)) {
            return message;
        } else {
            return DEFAULT_MESSAGE_TEMPLATE;
        }
    }

    /**
     * Returns the constant whatever message holds, so callers can show the fallback text next to a
     * custom one.
     */
    public String getDefaultMessageTemplate() {
        return DEFAULT_MESSAGE_TEMPLATE;
    }

    /**
     * Creates the list once and keeps it in the field, so items added through the returned list
     * stay on the rule; setExternalIntegrations(null) resets this.
     */
    public List<ExternalIntegration> getExternalIntegrations() {
        if (externalIntegrations == null) {
            externalIntegrations = new ArrayList<>();
        }
        return externalIntegrations;
    }

    /**
     * No null check on additionalData is needed here, because the static parser turns null into an
     * empty AdditionalData.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(final AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for Rule model.", additionalData), ex
            );
        }
    }

    /**
     * A null input gives an AdditionalData with all three fields null; JSON syntax or mapping
     * errors are wrapped in DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(final String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for Rule model.", serializedAdditionalData), ex
            );
        }
    }

    /**
     * Reads the field directly and replaces the cache with the fresh result.
     */
    public static void deserializeAdditionalData(final Rule rule) {
        rule.setDeserializedAdditionalData(deserializeAdditionalData(rule.additionalData));
    }

    /**
     * Dropping the cache makes the next read parse the new string instead of returning the old
     * parsed value.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Goes through the getter, so with an empty cache it first parses additionalData, or creates
     * an empty object when that is null, then writes the result back as JSON. Edits made to the
     * cached object reach additionalData only through this call.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * How a webhook sends attachments; the chosen value is stored in
     * AdditionalData.webHookAttachmentType.
     */
    public enum WebHookAttachmentType {
        MULTIPART_FORM_DATA,
        BASE64_STRING
    }

    /**
     * Keeps the field defaults (action NOTHING, enabled true, maxReprocessRetries 3,
     * muteSimilarNotificationsPeriod 0).
     */
    public Rule() {
    }

    /**
     * Assigns every argument as given, so none of the field defaults apply. additionalData and
     * deserializedAdditionalData are set separately, and nothing here checks that they describe
     * the same data.
     */
    public Rule(final String consumerId, final int stepNum, final String xpath, final String namespace,
                final String message, final String subject, final String mailRecipient, final MessageAction action,
                final int criticality, final String testXml, final AlertStatus initialStatus, final int maxReprocessRetries,
                final boolean lookupInboundMessage, final boolean enabled, final Date creationDate, final String createdBy,
                final int muteSimilarNotificationsPeriod, final boolean doNotSendNotificationsAutomatically,
                final String organizationId, final String additionalData, final AdditionalData deserializedAdditionalData,
                final Platform platform, final Consumer consumer, final List<ExternalIntegration> externalIntegrations) {
        this.consumerId = consumerId;
        this.stepNum = stepNum;
        this.xpath = xpath;
        this.namespace = namespace;
        this.message = message;
        this.subject = subject;
        this.mailRecipient = mailRecipient;
        this.action = action;
        this.criticality = criticality;
        this.testXml = testXml;
        this.initialStatus = initialStatus;
        this.maxReprocessRetries = maxReprocessRetries;
        this.lookupInboundMessage = lookupInboundMessage;
        this.enabled = enabled;
        this.creationDate = creationDate;
        this.createdBy = createdBy;
        this.muteSimilarNotificationsPeriod = muteSimilarNotificationsPeriod;
        this.doNotSendNotificationsAutomatically = doNotSendNotificationsAutomatically;
        this.organizationId = organizationId;
        this.additionalData = additionalData;
        this.deserializedAdditionalData = deserializedAdditionalData;
        this.platform = platform;
        this.consumer = consumer;
        this.externalIntegrations = externalIntegrations;
    }

    public String getConsumerId() {
        return this.consumerId;
    }

    public int getStepNum() {
        return this.stepNum;
    }

    public String getXpath() {
        return this.xpath;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getMailRecipient() {
        return this.mailRecipient;
    }

    public MessageAction getAction() {
        return this.action;
    }

    public int getCriticality() {
        return this.criticality;
    }

    public String getTestXml() {
        return this.testXml;
    }

    public AlertStatus getInitialStatus() {
        return this.initialStatus;
    }

    public int getMaxReprocessRetries() {
        return this.maxReprocessRetries;
    }

    public boolean isLookupInboundMessage() {
        return this.lookupInboundMessage;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public int getMuteSimilarNotificationsPeriod() {
        return this.muteSimilarNotificationsPeriod;
    }

    public boolean isDoNotSendNotificationsAutomatically() {
        return this.doNotSendNotificationsAutomatically;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public String getAdditionalData() {
        return this.additionalData;
    }

    public Platform getPlatform() {
        return this.platform;
    }

    public Consumer getConsumer() {
        return this.consumer;
    }

    public void setConsumerId(final String consumerId) {
        this.consumerId = consumerId;
    }

    public void setStepNum(final int stepNum) {
        this.stepNum = stepNum;
    }

    public void setXpath(final String xpath) {
        this.xpath = xpath;
    }

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public void setMailRecipient(final String mailRecipient) {
        this.mailRecipient = mailRecipient;
    }

    public void setAction(final MessageAction action) {
        this.action = action;
    }

    public void setCriticality(final int criticality) {
        this.criticality = criticality;
    }

    public void setTestXml(final String testXml) {
        this.testXml = testXml;
    }

    public void setInitialStatus(final AlertStatus initialStatus) {
        this.initialStatus = initialStatus;
    }

    public void setMaxReprocessRetries(final int maxReprocessRetries) {
        this.maxReprocessRetries = maxReprocessRetries;
    }

    public void setLookupInboundMessage(final boolean lookupInboundMessage) {
        this.lookupInboundMessage = lookupInboundMessage;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    public void setMuteSimilarNotificationsPeriod(final int muteSimilarNotificationsPeriod) {
        this.muteSimilarNotificationsPeriod = muteSimilarNotificationsPeriod;
    }

    public void setDoNotSendNotificationsAutomatically(final boolean doNotSendNotificationsAutomatically) {
        this.doNotSendNotificationsAutomatically = doNotSendNotificationsAutomatically;
    }

    @JsonIgnore
    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    @JsonIgnore
    public void setDeserializedAdditionalData(final AdditionalData deserializedAdditionalData) {
        this.deserializedAdditionalData = deserializedAdditionalData;
    }

    public void setPlatform(final Platform platform) {
        this.platform = platform;
    }

    public void setConsumer(final Consumer consumer) {
        this.consumer = consumer;
    }

    public void setExternalIntegrations(final List<ExternalIntegration> externalIntegrations) {
        this.externalIntegrations = externalIntegrations;
    }

    /**
     * Leaves out testXml, lookupInboundMessage, organizationId, additionalData, its cache,
     * platform, consumer and externalIntegrations. Unlike Reprocess.toString it does not trigger
     * parsing, and it shows the default template when message is blank.
     */
    public String toString() {
        return "Rule(super=" + super.toString() + ", consumerId=" + this.getConsumerId() + ", stepNum=" + this.getStepNum() + ", xpath=" + this.getXpath() + ", namespace=" + this.getNamespace() + ", message=" + this.getMessage() + ", subject=" + this.getSubject() + ", mailRecipient=" + this.getMailRecipient() + ", action=" + this.getAction() + ", criticality=" + this.getCriticality() + ", initialStatus=" + this.getInitialStatus() + ", maxReprocessRetries=" + this.getMaxReprocessRetries() + ", enabled=" + this.isEnabled() + ", creationDate=" + this.getCreationDate() + ", createdBy=" + this.getCreatedBy() + ", muteSimilarNotificationsPeriod=" + this.getMuteSimilarNotificationsPeriod() + ", doNotSendNotificationsAutomatically=" + this.isDoNotSendNotificationsAutomatically() + ")";
    }

    /**
     * Extra rule settings stored as JSON in Rule.additionalData: labels, attachment names and the
     * webhook attachment type.
     */
    public static class AdditionalData implements Serializable {

        private Set<String> labels;
        private Set<String> attachmentNames;
        private WebHookAttachmentType webHookAttachmentType;

        /**
         * Jackson builds a LinkedHashSet, so the JSON array order is kept and duplicates are
         * dropped; ["b","a","b"] becomes [b, a].
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        public void setLabels(Set<String> labels) {
            this.labels = labels;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setAttachmentNames(Set<String> attachmentNames) {
            this.attachmentNames = attachmentNames;
        }

        public AdditionalData() {
        }

        public Set<String> getLabels() {
            return this.labels;
        }

        public Set<String> getAttachmentNames() {
            return this.attachmentNames;
        }

        public WebHookAttachmentType getWebHookAttachmentType() {
            return this.webHookAttachmentType;
        }

        public void setWebHookAttachmentType(final WebHookAttachmentType webHookAttachmentType) {
            this.webHookAttachmentType = webHookAttachmentType;
        }

        public String toString() {
            return "Rule.AdditionalData(labels=" + this.getLabels() + ", attachmentNames=" + this.getAttachmentNames() + ", webHookAttachmentType=" + this.getWebHookAttachmentType() + ")";
        }

        /**
         * Set.equals ignores element order, so two objects whose labels differ only in order are
         * equal.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AdditionalData)) return false;
            final AdditionalData other = (AdditionalData) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$labels = this.getLabels();
            final Object other$labels = other.getLabels();
            if (this$labels == null ? other$labels != null : !this$labels.equals(other$labels)) return false;
            final Object this$attachmentNames = this.getAttachmentNames();
            final Object other$attachmentNames = other.getAttachmentNames();
            if (this$attachmentNames == null ? other$attachmentNames != null : !this$attachmentNames.equals(other$attachmentNames))
                return false;
            final Object this$webHookAttachmentType = this.getWebHookAttachmentType();
            final Object other$webHookAttachmentType = other.getWebHookAttachmentType();
            if (this$webHookAttachmentType == null ? other$webHookAttachmentType != null : !this$webHookAttachmentType.equals(other$webHookAttachmentType))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof AdditionalData;
        }

        /**
         * Set hashCode is the sum of the element hashes, so it is order-independent and agrees
         * with equals.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $labels = this.getLabels();
            result = result * PRIME + ($labels == null ? 43 : $labels.hashCode());
            final Object $attachmentNames = this.getAttachmentNames();
            result = result * PRIME + ($attachmentNames == null ? 43 : $attachmentNames.hashCode());
            final Object $webHookAttachmentType = this.getWebHookAttachmentType();
            result = result * PRIME + ($webHookAttachmentType == null ? 43 : $webHookAttachmentType.hashCode());
            return result;
        }
    }

    public enum TestXmlType {
        CUSTOM,
        PRO_MESSAGE_ALERT,
        PRO_SCENARIO_ALERT,
        CPI_MESSAGE_ALERT,
        CPI_METRIC_ALERT,
        CPI_SCENARIO_ALERT,
        API_MGMT_ALERT,
        ;

        /**
         * Each list starts with CUSTOM and is fixed-size, so add or remove throws
         * UnsupportedOperationException. A null platform throws NullPointerException at the
         * switch, and any Platform constant other than the three handled throws
         * IllegalArgumentException.
         */
        public static List<TestXmlType> getAvailableTestXmlTypes(Platform platform) {
            switch (platform) {
                case API_MANAGEMENT:
                    return Arrays.asList(
                        CUSTOM,
                        API_MGMT_ALERT
                    );
                case CPI:
                    return Arrays.asList(
                        CUSTOM,
                        CPI_MESSAGE_ALERT,
                        CPI_METRIC_ALERT,
                        CPI_SCENARIO_ALERT
                    );
                case PRO:
                    return Arrays.asList(
                        CUSTOM,
                        PRO_MESSAGE_ALERT,
                        PRO_SCENARIO_ALERT
                    );
                default:
                    throw new IllegalArgumentException("Unexpected platform " + platform.name());
            }
        }
    }
}
