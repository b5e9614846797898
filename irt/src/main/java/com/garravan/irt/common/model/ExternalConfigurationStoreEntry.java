/*
 * Entity for one stored configuration entry: a typed byte payload with compression flag, recorded
 * size and additional data.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExternalConfigurationStoreEntry extends AbstractEntity {
    private ExternalConfigurationStoreEntryType entryType;
    private boolean compressed;
    private byte[] payload;
    private long payloadSize;
    /**
     * Ignored by Jackson in both directions, so it is never written to JSON and must be set in
     * code.
     */
    @JsonIgnore
    private String organizationId;
    private String additionalData;

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    @JsonIgnore
    public ExternalConfigurationStoreEntry getSelf() {
        return this;
    }
}
