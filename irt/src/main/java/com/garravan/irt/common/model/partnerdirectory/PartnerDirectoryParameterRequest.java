/*
 * Carries the input for a partner directory parameter: its metadata plus a value given as text, as
 * bytes, or both. Nothing here chooses between value and valueBytes; both are simply held side by
 * side.
 */
package com.garravan.irt.common.model.partnerdirectory;

import java.util.Optional;

public class PartnerDirectoryParameterRequest {

    private PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata;

    private String value;

    private byte[] valueBytes;

    public PartnerDirectoryParameterMetadata getPartnerDirectoryParameterMetadata() {
        // When no metadata is set, a new empty object is returned on each call and is not stored,
        // so changes made to it are lost; this getter never returns null.
        if(Optional.ofNullable(partnerDirectoryParameterMetadata).isEmpty()) {
            return new PartnerDirectoryParameterMetadata();
        }
        return partnerDirectoryParameterMetadata;
    }

    public PartnerDirectoryParameterRequest() {
    }

    public PartnerDirectoryParameterRequest(final PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata,
                                            final String value,
                                            final byte[] valueBytes) {
        this.partnerDirectoryParameterMetadata = partnerDirectoryParameterMetadata;
        this.value = value;
        this.valueBytes = valueBytes;
    }

    public String getValue() {
        return value;
    }

    public byte[] getValueBytes() {
        return valueBytes;
    }

    public void setPartnerDirectoryParameterMetadata(final PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata) {
        this.partnerDirectoryParameterMetadata = partnerDirectoryParameterMetadata;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setValueBytes(final byte[] valueBytes) {
        this.valueBytes = valueBytes;
    }

    @Override
    public String toString() {
        // Only the metadata appears, never value or valueBytes; with no metadata set it prints a
        // freshly built empty one.
        return "PartnerDirectoryParameterRequest(partnerDirectoryParameterMetadata=" + this.getPartnerDirectoryParameterMetadata() + ")";
    }
}
