/*
 * Turns one alert received from integration monitoring into a received-alert object and later
 * copies its data into an Alert model. The constructor parses the JSON alert payload and reads
 * scenario, channel, routing and error fields by key. It also derives the alert time, the weekday
 * and an error hash, and assigns a fresh random id. Callers may then set message metadata, the raw
 * message payload and related-object fields through setters before calling enrichAlertModel. That
 * method picks a scenario or message alert type by whether message metadata was set, and only
 * message alerts get the compressed payload attachment.
 */
package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.pro.integration.supporttool.alerting.SingleAlertsInformationType;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class ProReceivedAlert extends ReceivedAlert {

    private static final Logger log = LoggerFactory.getLogger(ProReceivedAlert.class);

    /**
     * The pattern has no zone field, so every payload timestamp is read as UTC; FastDateFormat is
     * thread-safe, which lets one static instance serve all constructors.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));

    /**
     * Kept out of JSON output and returned by getId; it comes from a random UUID, so it differs
     * for every instance even when two payloads are identical.
     */
    @JsonIgnore
    private String customId;
    @Setter
    private String msgId;
    private String piRuleId;
    private String scenarioId;
    private String scenarioName;
    private String channelParty;
    private String channelService;
    private String channelName;
    private String adapterType;
    private String adapterNamespace;
    private String scenarioSenderParty;
    private String scenarioSenderService;
    private String scenarioInterfaceName;
    private String scenarioInterfaceNamespace;
    private String scenarioReceiverParty;
    private String scenarioReceiverService;
    @Setter
    private IntegrationObjectType relatedIntegrationObjectType;
    @Setter
    private String relatedIntegrationObjectName;
    @Setter
    private String relatedIntegrationObjectId;
    @Setter
    private String testRunId;
    @Setter
    private String testRunResultId;
    /**
     * Whether this is null when enrichAlertModel runs decides the alert type: null gives
     * PRO_SCENARIO_ALERT, anything else PRO_MESSAGE_ALERT.
     */
    @Setter
    private PiMessageData messageMetadata;
    @Setter
    private byte[] messagePayload;
    private String errorCategory;
    private String errorCode;
    private String errorLabel;
    private String errorText;
    private String simplifiedErrorMessage;
    private String monitoringUrl;
    private String component;

    public ProReceivedAlert(SingleAlertsInformationType receivedProAlert) throws IOException, ParseException {
        // Any key missing from this tree leaves the matching field null, because getNodeTextValue
        // returns null instead of throwing.
        JsonNode parsedPayload = jsonMapper.readTree(receivedProAlert.getAlertPayload());

        this.customId = UUID.randomUUID().toString();
        this.msgId = getNodeTextValue(parsedPayload, "MsgId");
        this.piRuleId = getNodeTextValue(parsedPayload, "RuleId");
        this.scenarioId = getNodeTextValue(parsedPayload, "ScenarioId");
        this.scenarioName = getNodeTextValue(parsedPayload, "ScenarioName");

        this.alertTime = DATE_FORMAT.parse(getNodeTextValue(parsedPayload, "Timestamp"));
        // Calendar.getInstance uses the JVM default time zone, so the weekday follows that zone,
        // not the UTC used to parse; DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever
        // the first day of week is.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(alertTime);
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        this.channelParty = getNodeTextValue(parsedPayload, "ChannelParty");
        this.channelService = getNodeTextValue(parsedPayload, "ChannelService");
        this.channelName = getNodeTextValue(parsedPayload, "Channel");
        this.adapterType = getNodeTextValue(parsedPayload, "AdapterType");
        this.adapterNamespace = getNodeTextValue(parsedPayload, "AdapterNamespace");
        this.scenarioSenderParty = getNodeTextValue(parsedPayload, "FromParty");
        this.scenarioSenderService = getNodeTextValue(parsedPayload, "FromService");
        this.scenarioInterfaceName = getNodeTextValue(parsedPayload, "Interface");
        this.scenarioInterfaceNamespace = getNodeTextValue(parsedPayload, "Namespace");
        this.scenarioReceiverParty = getNodeTextValue(parsedPayload, "ToParty");
        this.scenarioReceiverService = getNodeTextValue(parsedPayload, "ToService");
        this.errorCategory = getNodeTextValue(parsedPayload, "ErrCat");
        this.errorCode = getNodeTextValue(parsedPayload, "ErrCode");
        this.errorLabel = getNodeTextValue(parsedPayload, "ErrLabel");
        this.errorText = getNodeTextValue(parsedPayload, "ErrText");
        this.simplifiedErrorMessage = simplifyErrorText(this.errorText);
        this.monitoringUrl = getNodeTextValue(parsedPayload, "MonitoringUrl");
        this.component = getNodeTextValue(parsedPayload, "Component");
        // The hash uses the simplified message rather than the raw error text. Alerts whose
        // simplified message, scenario id and sender, interface and receiver fields all match
        // therefore get the same hash.
        this.errorHash = calculateErrorHash(
            this.simplifiedErrorMessage,
            this.scenarioId,
            this.scenarioSenderParty,
            this.scenarioSenderService,
            this.scenarioInterfaceName,
            this.scenarioInterfaceNamespace,
            this.scenarioReceiverParty,
            this.scenarioReceiverService
        );
    }

    @Override
    public String getId() {
        return customId;
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.PRO_ALERT;
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        // Shared fields are filled in first; the Pro metadata below reads the alert's organization
        // id and id, so it must come after this.
        enrichAlertModelCommon(alert);
        AlertType alertType;
        if (this.messageMetadata == null) {
            alertType = AlertType.PRO_SCENARIO_ALERT;
        } else {
            alertType = AlertType.PRO_MESSAGE_ALERT;
        }

        alert.setAlertType(alertType);
        ProAlertMetadata proAlertMetadata = new ProAlertMetadata();
        // The metadata and alert reference each other, and the metadata repeats the alert type,
        // organization id and alert id.
        alert.setAlertMetadata(proAlertMetadata);
        proAlertMetadata.setAlertType(alertType);
        proAlertMetadata.setParentAlert(alert);
        proAlertMetadata.setOrganizationId(alert.getOrganizationId());
        proAlertMetadata.setAlertId(alert.getId());

        proAlertMetadata.setPiRuleId(this.piRuleId);
        proAlertMetadata.setErrorCategory(this.errorCategory);
        proAlertMetadata.setErrorCode(this.errorCode);
        proAlertMetadata.setErrorLabel(this.errorLabel);
        proAlertMetadata.setErrorHash(this.errorHash);
        proAlertMetadata.setErrorMessage(this.errorText);
        proAlertMetadata.setSimplifiedErrorMessage(this.simplifiedErrorMessage);

        // For message alerts the scenario id comes from the message metadata, not from the
        // payload's ScenarioId. The related object type is stored by enum name, or null when
        // unset.
        proAlertMetadata.setScenarioMetadata(new ProAlertMetadata.ScenarioMetadata(
            alertType.equals(AlertType.PRO_MESSAGE_ALERT) ? messageMetadata.getScenarioId() : scenarioId,
            channelParty,
            channelService,
            channelName,
            adapterType,
            adapterNamespace,
            this.relatedIntegrationObjectType != null ? relatedIntegrationObjectType.name() : null,
            relatedIntegrationObjectName,
            relatedIntegrationObjectId
        ));

        if (alertType.equals(AlertType.PRO_MESSAGE_ALERT)) {
            // The monitoring URL comes from the alert payload, not the message metadata. The final
            // argument is left null; it is filled with the attachment id below only when a payload
            // exists and packing it succeeds.
            proAlertMetadata.setMessageMetadata(new ProAlertMetadata.MessageMetadata(
                messageMetadata.getMessageId(),
                messageMetadata.getReferenceId(),
                messageMetadata.getParentId(),
                messageMetadata.getMessageKey(),
                messageMetadata.getDirection(),
                messageMetadata.getQualityOfService(),
                messageMetadata.getStartTime(),
                messageMetadata.getStatus(),
                this.monitoringUrl,
                messageMetadata.getTimesFailed(),
                messageMetadata.getSenderParty(),
                messageMetadata.getSenderService(),
                messageMetadata.getInterfaceName(),
                messageMetadata.getInterfaceNamespace(),
                messageMetadata.getReceiverParty(),
                messageMetadata.getReceiverService(),
                messageMetadata.isRestartable(),
                messageMetadata.isCancelable(),
                null
            ));
            // The payload is attached only for message alerts that also have a payload set;
            // otherwise the alert carries no attachment from this method.
            if (this.messagePayload != null) {
                try {
                    BlobStoreEntry payloadAttachment = new BlobStoreEntry();
                    payloadAttachment.setOrganizationId(alert.getOrganizationId());
                    payloadAttachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
                    payloadAttachment.setCreationDate(new Date());
                    payloadAttachment.setCreatedBy("SYSTEM");
                    payloadAttachment.setPayload(this.messagePayload);
                    payloadAttachment.getDeserializedAdditionalData().setAgentId(alert.getDeserializedAdditionalData().getAgentId());
                    payloadAttachment.getDeserializedAdditionalData().setName("messagePayload");
                    // The agent id and name are set on the deserialized additional data before it
                    // is serialized, and compression runs after the payload is in place.
                    payloadAttachment.serializeAdditionalData();
                    payloadAttachment.compress();
                    proAlertMetadata.getMessageMetadata().setPayloadAttachmentId(payloadAttachment.getId());
                    // The attachment list is replaced, not appended to, so it holds just this
                    // payload entry.
                    alert.setAttachments(new ArrayList<>());
                    alert.getAttachments().add(payloadAttachment);
                } catch (IOException ex) {
                    log.error(String.format(
                        "Couldn't prepare PRO payload attachment for handled alert '%s': %s",
                        alert.getId(),
                        ExceptionUtils.getRootCause(ex)
                    ), ex);
                }
            }
        }
    }

    private String getNodeTextValue(JsonNode jsonNode, String elemName) {
        // Present keys go through asText, so numbers and booleans come back as their text form.
        if (jsonNode.has(elemName)) {
            return jsonNode.get(elemName).asText();
        }
        return null;
    }

    private String calculateErrorHash(
        String errorText,
        String scenarioId,
        String fromParty,
        String fromService,
        String interfaceName,
        String interfaceNamespace,
        String toParty,
        String toService
    ) {
        // Plain concatenation with no separators; any null part becomes the text "null" before
        // hashing.
        String sourceString = errorText + scenarioId + fromParty + fromService + interfaceName + interfaceNamespace + toParty + toService;
        return HashBuilder.init().append(sourceString).build();
    }
}
