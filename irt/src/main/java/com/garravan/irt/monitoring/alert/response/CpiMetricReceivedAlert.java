/*
 * Represents a metric threshold breach as a received alert carrying the measured metric rows, the
 * metric spec id, metric type, operator and threshold. enrichAlertModel fills an Alert with metric
 * metadata and attaches the metric rows as a compressed JSON blob; a failure while building that
 * blob is logged and leaves the alert without it. The error hash comes only from spec id, operator
 * and threshold, so breaches of one rule hash alike whatever values were measured.
 */
package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class CpiMetricReceivedAlert extends ReceivedAlert {

    private static final Logger log = LoggerFactory.getLogger(CpiMetricReceivedAlert.class);

    /**
     * A fresh random UUID per instance serves as the alert id, and it is excluded from JSON
     * output.
     */
    @JsonIgnore
    private String customId = UUID.randomUUID().toString();
    private List<MetricAlertMetadata.MetricDto> metricDtoList;
    private String metricSpecId;
    private MetricType metricType;
    private ThresholdOperator thresholdOperator;
    private Double thresholdValue;

    public CpiMetricReceivedAlert(
        List<MetricAlertMetadata.MetricDto> metricDtoList,
        String metricSpecId,
        MetricType metricType,
        ThresholdOperator thresholdOperator,
        Double thresholdValue
    ) {
        this.metricDtoList = metricDtoList;
        this.metricSpecId = metricSpecId;
        this.metricType = metricType;
        this.thresholdOperator = thresholdOperator;
        this.thresholdValue = thresholdValue;
        // The alert time is always the moment of construction, not a time carried by the metrics.
        this.alertTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(alertTime);
        // DAY_OF_WEEK counts from Sunday as 1 to Saturday as 7 whatever the first day of week is
        // set to; a Monday gives 2.
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public String getId() {
        return customId;
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_METRIC_ALERT;
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        // Common fields are applied first; the metadata copies id, alert type and organization id
        // from the alert, so the type must be set before the copy.
        enrichAlertModelCommon(alert);

        alert.setAlertType(AlertType.CPI_METRIC_ALERT);

        MetricAlertMetadata metricAlertMetadata = new MetricAlertMetadata();
        alert.setAlertMetadata(metricAlertMetadata);
        metricAlertMetadata.setAlertId(alert.getId());
        metricAlertMetadata.setAlertType(alert.getAlertType());
        metricAlertMetadata.setOrganizationId(alert.getOrganizationId());
        metricAlertMetadata.setParentAlert(alert);

        metricAlertMetadata.setMetricSpecId(metricSpecId);
        metricAlertMetadata.setMetricType(metricType);
        metricAlertMetadata.setThresholdOperator(thresholdOperator);
        metricAlertMetadata.setThresholdValue(thresholdValue);

        // Everything from here on is inside one try, so the metadata is already attached even if
        // the attachment cannot be built.
        try {
            BlobStoreEntry metricDtoListAttachment = new BlobStoreEntry();
            metricDtoListAttachment.setOrganizationId(alert.getOrganizationId());
            metricDtoListAttachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
            metricDtoListAttachment.setCreationDate(new Date());
            metricDtoListAttachment.setCreatedBy("SYSTEM");
            // The whole metric list becomes the payload as JSON bytes; a serialization error skips
            // the attachment.
            metricDtoListAttachment.setPayload(jsonMapper.writeValueAsBytes(metricDtoList));
            // Reads the agent id from the alert's deserialized additional data; if that data is
            // absent the resulting exception is caught below.
            metricDtoListAttachment.getDeserializedAdditionalData().setAgentId(alert.getDeserializedAdditionalData().getAgentId());
            metricDtoListAttachment.getDeserializedAdditionalData().setName("Metrics");
            metricDtoListAttachment.getDeserializedAdditionalData().setAttachmentCreationDate(metricDtoListAttachment.getCreationDate());
            // Additional data is serialized only after all its fields are set; setting more
            // afterwards would not reach the serialized form.
            metricDtoListAttachment.serializeAdditionalData();
            // Compresses after the payload is set, so the stored payload is the compressed form.
            metricDtoListAttachment.compress();

            // The metadata refers to the attachment by the attachment's own id.
            metricAlertMetadata.setMetricListId(metricDtoListAttachment.getId());
            // Replaces any attachment list already on the alert, so the alert ends with this one
            // attachment only.
            alert.setAttachments(new ArrayList<>());
            alert.getAttachments().add(metricDtoListAttachment);
        } catch (Exception ex) {
            log.error("Cannot create attachment: ", ex);
        }
    }

    public void calculateAndSetErrorHash() {
        // For spec "spec-1", some operator and threshold 80.0 the source is
        // "spec-1;<operator>;80.0", and a null threshold becomes "null"; the result is stored on
        // the inherited errorHash field.
        this.errorHash = HashBuilder.init().append(String.format("%s;%s;%s", metricSpecId, thresholdOperator, thresholdValue)).build();
    }
}
