/*
 * Holds platform-specific alert details as an abstract base that subclasses complete with a
 * platform, the alert types they accept and whether they support reprocessing. Group, rule, time,
 * attachment and agent data are not stored here but read through parentAlert, and each such getter
 * returns null while no parent is attached. parentAlert is left out of JSON, so serializing an
 * Alert together with its metadata does not loop back to the alert.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.Platform;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
public abstract class AlertMetadata extends AbstractEntity {

    @JsonIgnore
    protected String organizationId;

    protected String alertId;

    protected AlertType alertType;

    @JsonIgnore
    protected Alert parentAlert;

    @Override
    public String getId() {
        return super.getId();
    }

    @Override
    @JsonIgnore
    public String getEntityTitle() {
        return "ALERT_METADATA";
    }

    public String getGroupId() {
        if (parentAlert != null) {
            return parentAlert.getGroupId();
        } else {
            return null;
        }
    }

    public String getRuleId() {
        if (parentAlert != null) {
            return parentAlert.getRuleId();
        } else {
            return null;
        }
    }

    @JsonIgnore
    public Rule getRule() {
        if (parentAlert != null) {
            return parentAlert.getRule();
        } else {
            return null;
        }
    }

    public String getConsumerId() {
        // Null if either the parent or its rule is missing.
        if (parentAlert != null && parentAlert.getRule() != null) {
            return parentAlert.getRule().getConsumerId();
        } else {
            return null;
        }
    }

    public Date getAlertTime() {
        if (parentAlert != null) {
            return parentAlert.getAlertTime();
        } else {
            return null;
        }
    }

    public Integer getDayOfWeek() {
        // When a parent exists this boxes its int, so an unset day comes back as 0, not null.
        if (parentAlert != null) {
            return parentAlert.getDayOfWeek();
        } else {
            return null;
        }
    }

    public String getAgentSystemId() {
        if (parentAlert != null) {
            // Triggers the parent's lazy parse of its additional-data JSON, which can throw
            // DataDeserializationException on malformed text.
            return parentAlert.getDeserializedAdditionalData().getSystemId();
        } else {
            return null;
        }
    }

    public abstract Platform getPlatform();

    @JsonIgnore
    public abstract List<AlertType> getPossibleAlertTypes();

    @JsonIgnore
    public List<BlobStoreEntry> getAttachments() {
        if (parentAlert != null) {
            return parentAlert.getAttachments();
        } else {
            return null;
        }
    }

    public void setAlertType(AlertType alertType) {
        // Both checks use the subclass's list: if it allows CPI_MESSAGE_ALERT and
        // CPI_SCENARIO_ALERT, passing PRO_MESSAGE_ALERT throws with "Allowed values:
        // [CPI_MESSAGE_ALERT, CPI_SCENARIO_ALERT]" and the field keeps its old value.
        if (alertType == null) {
            throw new IllegalArgumentException("AlertType must be not null!");
        }
        if (!getPossibleAlertTypes().contains(alertType)) {
            throw new IllegalArgumentException(
                String.format(
                    "Wrong alertType value '%s' for current alert metadata implementation. Allowed values: [%s].",
                    alertType,
                    StringUtils.join(getPossibleAlertTypes(), ", ")
                )
            );
        }
        this.alertType = alertType;
    }

    public abstract boolean isSupportsReprocessing();
}
