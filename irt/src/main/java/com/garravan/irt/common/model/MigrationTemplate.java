/*
 * Stores a named XSLT template for a channel direction and adapter type, flagged as the default or
 * retry-only, with its raw bytes and organization id kept out of JSON.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.nio.charset.StandardCharsets;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MigrationTemplate extends AbstractEntity {

    private String name;

    private CommunicationChannelDirection direction;

    private AdapterType adapterType;

    private boolean onlyForRetry;

    private boolean defaultTemplate;

    @JsonIgnore
    private byte[] xsltPayload;

    @JsonIgnore
    private String organizationId;

    /**
     * Decodes the stored bytes as UTF-8; a null payload makes the String constructor throw.
     */
    public String getPayloadAsString() {
        return new String(xsltPayload, StandardCharsets.UTF_8);
    }
}
