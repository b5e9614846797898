/*
 * Holds one audit event with its metadata and extra data kept in two forms, a JSON string and a
 * lazily built AdditionalData object. Reading the object parses the string on first use, or gives
 * an empty AdditionalData when the string is null. setAdditionalData drops the cached object so
 * the next read parses again. Changes made to the object reach the string only after
 * serializeAdditionalData() is called.
 */
package com.garravan.irt.common.model.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class AuditEntry extends AbstractEntity {

    private Date creationDate;
    private String createdBy;
    private String groupId;
    private int orderNumber = 1;
    private EventName eventName;
    private EventType eventType;
    private EventLevel eventLevel;
    private String messageHeader;
    /**
     * Left out of toString, so message bodies do not show up in that text.
     */
    @ToString.Exclude
    private String message;
    @JsonIgnore
    private String organizationId;
    private String additionalData;
    /**
     * Cache of the parsed string; left out of JSON so only the string form is written, and rebuilt
     * whenever it is null.
     */
    @JsonIgnore
    private AuditEntry.AdditionalData deserializedAdditionalData;

    private List<EntityToAuditEntryLink> entityToAuditEntryLinks;

    /**
     * Creates the list on first read so callers can add links without a null check.
     */
    public List<EntityToAuditEntryLink> getEntityToAuditEntryLinks() {
        if (entityToAuditEntryLinks == null) {
            entityToAuditEntryLinks = new ArrayList<>();
        }
        return entityToAuditEntryLinks;
    }

    /**
     * Any Jackson processing error is rethrown as DataSerializationException, with the data's
     * toString in the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Audit Entry model.", additionalData), ex);
        }
    }

    /**
     * Malformed or unreadable JSON becomes DataDeserializationException, with the input string
     * quoted in the message.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Audit Entry model.", serializedAdditionalData), ex);
        }
    }

    public static void deserializeAdditionalData(AuditEntry auditEntry) {
        if (auditEntry.additionalData != null) {
            auditEntry.setDeserializedAdditionalData(deserializeAdditionalData(auditEntry.additionalData));
        } else {
            auditEntry.setDeserializedAdditionalData(new AuditEntry.AdditionalData());
        }
    }

    /**
     * Clearing the cache first keeps the object form from going stale.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Goes through the getter, so a null string is first replaced by an empty AdditionalData, and
     * that is what gets serialized.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public AuditEntry.AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private PiModuleManagementAuditEventData piModuleManagementAuditEventData;
    }

}
