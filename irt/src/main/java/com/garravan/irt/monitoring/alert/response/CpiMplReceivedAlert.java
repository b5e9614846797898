/*
 * Wraps one message processing log entry and its optional runtime artifact as a received alert,
 * and copies them into an Alert and its CpiAlertMetadata. The constructor fixes the alert time and
 * weekday from the log's end time. The error-information setter caches a simplified error text
 * that both calculateErrorHash and enrichAlertModel use, so it has to be called before either of
 * them for the error to show up. The other setters only store lookup results, which
 * enrichAlertModel copies into the scenario and message metadata.
 */
package com.garravan.irt.monitoring.alert.response;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogErrorInformation;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiCustomHeader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Alert built from one message processing log; the log is required, the artifact, error details
 * and attachment ids are optional.
 */
public class CpiMplReceivedAlert extends ReceivedAlert {

    private MessageProcessingLog messageProcessingLog;

    private IntegrationContent cpiRuntimeArtifact;
    private MessageProcessingLogErrorInformation messageProcessingLogErrorInformation;
    private String integrationPackageTechnicalName;
    private String relatedIntegrationObjectId;

    /**
     * Id of the payload kept for a restart; enrichAlertModel also uses its presence as the
     * restartable flag.
     */
    private String restartPayloadAttachmentId;

    private String firstTracedPayloadAttachmentId;

    private List<BlobStoreEntry> attachments;

    /**
     * Derived from the error information's message in its setter and cleared when that information
     * is null, so it always matches the stored error information.
     */
    private String simplifiedErrorMessage;

    /**
     * The log must not be null; a null log end fails in Calendar.setTime. DAY_OF_WEEK keeps
     * Calendar's own numbering (SUNDAY=1 to SATURDAY=7) whatever the first day of the week is, so
     * a log ending on a Monday gives 2.
     */
    public CpiMplReceivedAlert(MessageProcessingLog messageProcessingLog, IntegrationContent cpiRuntimeArtifact) {
        this.messageProcessingLog = messageProcessingLog;
        this.cpiRuntimeArtifact = cpiRuntimeArtifact;

        this.alertTime = this.messageProcessingLog.getLogEnd();

        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(this.alertTime);

        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public String getId() {
        // Joins the message GUID and the formatted log end with a dash, so the same message logged
        // again with a different end time gets a different id.
        return String.format("%s-%s",
            messageProcessingLog.getMessageGuid(),
            ID_DATE_FORMAT.format(messageProcessingLog.getLogEnd())
        );
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_MPL_ALERT;
    }

    public void setMessageProcessingLogErrorInformation(MessageProcessingLogErrorInformation messageProcessingLogErrorInformation) {
        this.messageProcessingLogErrorInformation = messageProcessingLogErrorInformation;
        // A null argument clears both the stored information and the simplified text, so no stale
        // message is left to be hashed.
        this.simplifiedErrorMessage = messageProcessingLogErrorInformation != null
            ? simplifyErrorText(messageProcessingLogErrorInformation.getErrorMessage())
            : null;
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        // The shared fields come first; everything below adds the message-specific type,
        // correlation id and metadata on top of them.
        enrichAlertModelCommon(alert);

        alert.setAlertType(AlertType.CPI_MESSAGE_ALERT);

        alert.setCorrelationId(messageProcessingLog.getCorrelationId());

        CpiAlertMetadata cpiAlertMetadata = new CpiAlertMetadata();
        // Links both ways, from the alert to its metadata and back, so either side can be reached
        // from the other.
        alert.setAlertMetadata(cpiAlertMetadata);
        cpiAlertMetadata.setParentAlert(alert);

        cpiAlertMetadata.setAlertType(AlertType.CPI_MESSAGE_ALERT);
        cpiAlertMetadata.setOrganizationId(alert.getOrganizationId());
        cpiAlertMetadata.setAlertId(alert.getId());
        cpiAlertMetadata.setErrorMessage(messageProcessingLogErrorInformation != null
            ? messageProcessingLogErrorInformation.getErrorMessage()
            : null
        );
        cpiAlertMetadata.setSimplifiedErrorMessage(simplifiedErrorMessage);
        // Copies whatever the inherited errorHash holds at this moment; calculateErrorHash only
        // returns a value and does not set it.
        cpiAlertMetadata.setErrorHash(errorHash);

        // Without an artifact no scenario metadata is attached, but the message metadata below is
        // still filled.
        if (cpiRuntimeArtifact != null) {
            cpiAlertMetadata.setScenarioMetadata(
                new CpiAlertMetadata.ScenarioMetadata(
                    cpiRuntimeArtifact.getId(),
                    cpiRuntimeArtifact.getVersion(),
                    integrationPackageTechnicalName,
                    relatedIntegrationObjectId
                )
            );
        }

        // Stays an empty list rather than null when the log has no custom header properties. Each
        // header carries the id read from the newly built metadata.
        List<CpiCustomHeader> cpiCustomHeaders = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(messageProcessingLog.getCustomHeaderProperties())) {
            for (CustomHeaderProperty customHeaderProperty : messageProcessingLog.getCustomHeaderProperties()) {
                cpiCustomHeaders.add(new CpiCustomHeader(
                    cpiAlertMetadata.getId(),
                    customHeaderProperty.getName(),
                    customHeaderProperty.getValue()
                ));
            }
        }
        cpiAlertMetadata.setMessageMetadata(
            new CpiAlertMetadata.MessageMetadata(
                messageProcessingLog.getMessageGuid(),
                messageProcessingLogErrorInformation != null
                    ? messageProcessingLogErrorInformation.getLastErrorModelStepId()
                    : null,
                messageProcessingLog.getStatus(),
                messageProcessingLog.getCustomStatus(),
                messageProcessingLog.getLogLevel(),
                messageProcessingLog.getLogStart(),
                messageProcessingLog.getLogEnd(),
                messageProcessingLog.getApplicationMessageId(),
                messageProcessingLog.getApplicationMessageType(),
                messageProcessingLog.getSender(),
                messageProcessingLog.getReceiver(),
                messageProcessingLog.getAlternateWebLink(),
                restartPayloadAttachmentId != null,
                restartPayloadAttachmentId,
                firstTracedPayloadAttachmentId,
                cpiCustomHeaders
            )
        );

        // A null or empty list leaves any attachments already on the alert untouched.
        if (CollectionUtils.isNotEmpty(attachments)) {
            alert.setAttachments(attachments);
        }
    }

    public String calculateErrorHash() {
        // Leaves out the message GUID and the times, so repeated failures of the same flow at the
        // same step with the same simplified text share a hash. Null parts show as text, for
        // example flow "OrderFlow" with no error information gives "OrderFlow;null;null".
        String sourceString = String.format("%s;%s;%s",
            this.messageProcessingLog.getIntegrationFlowName(),
            messageProcessingLogErrorInformation != null
                ? messageProcessingLogErrorInformation.getLastErrorModelStepId()
                : null,
            simplifiedErrorMessage
        );
        return HashBuilder.init()
            .append(sourceString)
            .build();
    }

    public MessageProcessingLog getMessageProcessingLog() {
        return messageProcessingLog;
    }

    public IntegrationContent getCpiRuntimeArtifact() {
        return cpiRuntimeArtifact;
    }

    public MessageProcessingLogErrorInformation getMessageProcessingLogErrorInformation() {
        return messageProcessingLogErrorInformation;
    }

    public String getIntegrationPackageTechnicalName() {
        return integrationPackageTechnicalName;
    }

    public String getRelatedIntegrationObjectId() {
        return relatedIntegrationObjectId;
    }

    public String getRestartPayloadAttachmentId() {
        return restartPayloadAttachmentId;
    }

    public String getFirstTracedPayloadAttachmentId() {
        return firstTracedPayloadAttachmentId;
    }

    public List<BlobStoreEntry> getAttachments() {
        return attachments;
    }

    public String getSimplifiedErrorMessage() {
        return simplifiedErrorMessage;
    }

    public void setIntegrationPackageTechnicalName(final String integrationPackageTechnicalName) {
        this.integrationPackageTechnicalName = integrationPackageTechnicalName;
    }

    public void setRelatedIntegrationObjectId(final String relatedIntegrationObjectId) {
        this.relatedIntegrationObjectId = relatedIntegrationObjectId;
    }

    public void setRestartPayloadAttachmentId(final String restartPayloadAttachmentId) {
        this.restartPayloadAttachmentId = restartPayloadAttachmentId;
    }

    public void setFirstTracedPayloadAttachmentId(final String firstTracedPayloadAttachmentId) {
        this.firstTracedPayloadAttachmentId = firstTracedPayloadAttachmentId;
    }

    public void setAttachments(final List<BlobStoreEntry> attachments) {
        this.attachments = attachments;
    }
}
