package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Describes a partner directory parameter: the agent, partner id (pid), parameter id and type
 * (string or binary), the content type of a binary value, and the id of the stored payload.
 */
@Data
@NoArgsConstructor
public class PartnerDirectoryParameterMetadata {

    private String agentId;

    private String pid;

    private String id;

    private TrackedObjectType type;

    private String contentType;

    private String payloadId;
}
