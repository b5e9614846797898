package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a partner directory parameter: partner id (pid), parameter id and parameter type
 * (string or binary).
 */
@Data
@NoArgsConstructor
public class PartnerDirectoryParameterKey {

    private String pid;

    private String id;

    private TrackedObjectType type;
}
