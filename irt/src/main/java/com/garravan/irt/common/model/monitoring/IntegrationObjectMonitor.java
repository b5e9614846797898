/*
 * Describes how one integration object is monitored and keeps extra settings as a JSON string,
 * additionalData, next to a lazily built AdditionalData cache. getDeserializedAdditionalData
 * parses the string into the cache on first use. Callers change the cache, then
 * serializeAdditionalData writes it back; until then additionalData keeps the old JSON.
 * setAdditionalData drops the cache so the next read parses the new JSON, and
 * createMonitoredMessage starts a message tied to this monitor.
 */
package com.garravan.irt.common.model.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectMonitor extends AbstractEntity {

    private String integrationObjectId;
    private Date lastPollingDate;
    private Integer persistencePeriod;

    /**
     * Kept out of JSON; createMonitoredMessage copies it onto each new message.
     */
    @JsonIgnore
    private String organizationId;
    private String additionalData;//json of AdditionalData class

    /**
     * Parsed form of additionalData, kept out of JSON so only the string form is written.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private String agentId;
    private IntegrationObject integrationObject;

    public String getAdditionalData() {
        if (additionalData == null) {
            // A null value is replaced by an empty JSON object and stored, so this getter never
            // returns null.
            additionalData = "{}";
        }
        return additionalData;
    }

    public MonitoredMessage createMonitoredMessage() {
        MonitoredMessage monitoredMessage = new MonitoredMessage();
        // Links the message to this monitor by id; the status set here equals the message's own
        // default.
        monitoredMessage.setIntegrationObjectMonitorId(id);
        monitoredMessage.setPostProcessingStatus(PostProcessingStatus.REQUIRES_PAYLOAD_DOWNLOADING);
        monitoredMessage.setRegistrationDate(new Date());
        monitoredMessage.setOrganizationId(organizationId);
        return monitoredMessage;
    }

    public void initCpiOptions(
        boolean downloadAttachments,
        boolean downloadPersistedMessages,
        boolean downloadMessageProcessingLogs,
        boolean downloadDataStoreEntries,
        boolean downloadCustomHeaders
    ) {
        CpiOptions cpiOptions = new CpiOptions();
        cpiOptions.setDownloadAttachments(downloadAttachments);
        cpiOptions.setDownloadPersistedMessages(downloadPersistedMessages);
        cpiOptions.setDownloadMessageProcessingLogs(downloadMessageProcessingLogs);
        cpiOptions.setDownloadDataStoreEntries(downloadDataStoreEntries);
        cpiOptions.setDownloadCustomHeaders(downloadCustomHeaders);
        // Replaces any earlier CPI options in the cache, then re-serializes so additionalData
        // holds the new flags at once.
        getDeserializedAdditionalData().setCpiOptions(cpiOptions);
        serializeAdditionalData();
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // Reads the raw field, not getAdditionalData(), so a null field gives a fresh
            // AdditionalData instead of parsing "{}".
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            // Wraps the checked Jackson error in the model's own exception, with the offending
            // value in the message.
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for IntegrationObjectMonitor model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // Null input yields an empty AdditionalData whose CpiOptions are filled with defaults
            // on first access.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for IntegrationObjectMonitor model.", serializedAdditionalData),
                ex
            );
        }
    }

    public static void deserializeAdditionalData(IntegrationObjectMonitor integrationObjectMonitor) {
        integrationObjectMonitor.setDeserializedAdditionalData(deserializeAdditionalData(integrationObjectMonitor.additionalData));
    }

    public void setAdditionalData(String additionalData) {
        // cached object is rebuilt lazily from the new json
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter so the cache is built first when it is still empty.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * With no final fields, the Lombok constructor takes no arguments, so Jackson and
     * deserializeAdditionalData can create it empty.
     */
    @RequiredArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class AdditionalData implements Serializable {

        @Setter
        private CpiOptions cpiOptions;

        public CpiOptions getCpiOptions() {
            // A missing section is filled with defaults and kept, so callers never get null and
            // their changes stick.
            if (cpiOptions == null) {
                cpiOptions = new CpiOptions();
            }
            return cpiOptions;
        }
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Data
    public static class CpiOptions implements Serializable {

        /**
         * Each flag defaults to true; the no-argument constructor keeps these values, the
         * all-arguments one sets every flag.
         */
        boolean downloadAttachments = true;
        boolean downloadPersistedMessages = true;
        boolean downloadMessageProcessingLogs = true;
        boolean downloadDataStoreEntries = true;
        boolean downloadCustomHeaders = true;
    }
}
