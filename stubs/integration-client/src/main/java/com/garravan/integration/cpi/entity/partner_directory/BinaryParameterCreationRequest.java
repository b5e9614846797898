// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.partner_directory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A new binary parameter; the value travels base64-encoded.
 */
@Data
@NoArgsConstructor
public class BinaryParameterCreationRequest {
    private String id;
    private String pid;
    private String value;
    private String contentType;

    /** The value is taken as already base64-encoded text. */
    public BinaryParameterCreationRequest(String id, String pid, String value, String contentType) {
        this.id = id;
        this.pid = pid;
        this.value = value;
        this.contentType = contentType;
    }

    public BinaryParameterCreationRequest(String id, String pid, byte[] value, String contentType) {
        this(id, pid, Base64.getEncoder().encodeToString(value), contentType);
    }
}
