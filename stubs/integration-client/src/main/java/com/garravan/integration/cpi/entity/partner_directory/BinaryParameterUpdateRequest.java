// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.Base64;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * New value of a binary parameter; the value travels base64-encoded.
 */
@Data
@NoArgsConstructor
public class BinaryParameterUpdateRequest {
    private String value;
    private String contentType;

    /** The value is taken as already base64-encoded text. */
    public BinaryParameterUpdateRequest(String value, String contentType) {
        this.value = value;
        this.contentType = contentType;
    }

    public BinaryParameterUpdateRequest(byte[] value, String contentType) {
        this(Base64.getEncoder().encodeToString(value), contentType);
    }
}
