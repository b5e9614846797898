package com.garravan.irt.devops.transport.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * With Builder, boolean flags left unset default to false and strings to null.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetCurrentTransportConfigurationRequest implements Serializable {

    private String organizationId;

    private String landscapeId;

    private String trackedObjectId;

    private TrackedObjectType trackedObjectType;

    private boolean replacePasswordsWithStub;

    private boolean checkValidationErrors;

    private boolean addLinksToValidationErrors;

    private boolean initRelatedObjectInfo;

    private boolean initCurrentTargetObjectsValueInfo;

    /**
     * Excluded from JSON, so it is never read from or written to a request body and must be set in
     * code, for example through the builder.
     */
    @JsonIgnore
    private Landscape landscape;

}
