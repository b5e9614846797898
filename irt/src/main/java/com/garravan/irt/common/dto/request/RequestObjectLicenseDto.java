/*
 * Mutable bean describing a requested license for one object: its name, tracked object type,
 * system id and three boolean flags. The no-argument constructor leaves every field null or false
 * so the bean can be filled through setters. The second constructor sets all six fields at once.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RequestObjectLicenseDto {

    private String objectName;
    private TrackedObjectType objectType;
    private String systemId;
    private boolean testing;
    private boolean devOps;
    private boolean migration;

    public RequestObjectLicenseDto() {
    }

    public RequestObjectLicenseDto(String objectName, TrackedObjectType objectType, String systemId, boolean testing, boolean devOps, boolean migration) {
        this.objectName = objectName;
        this.objectType = objectType;
        this.systemId = systemId;
        this.testing = testing;
        this.devOps = devOps;
        this.migration = migration;
    }
}
