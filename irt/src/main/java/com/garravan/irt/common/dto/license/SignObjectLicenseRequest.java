/*
 * Carries one object-signing license request: a system id, an object hash and type, and three mode
 * flags. An instance comes either from create, which fills every field at once, or from the public
 * no-argument constructor plus the Lombok setters, which is the path a deserializer such as
 * Jackson takes.
 */
package com.garravan.irt.common.dto.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
public class SignObjectLicenseRequest {

    private String systemId;
    private String objectHash;
    private String objectType;
    private boolean testing;
    private boolean devOps;
    private boolean migration;

    @JsonIgnore
    public SignObjectLicenseRequest getSelf() {
        return this;
    }

    public SignObjectLicenseRequest() {

    }

    /**
     * Private, so code outside the class builds a filled instance only through create.
     */
    private SignObjectLicenseRequest(
            String systemId,
            String objectHash,
            String objectType,
            boolean testing,
            boolean devOps,
            boolean migration
    ) {
        this.systemId = systemId;
        this.objectHash = objectHash;
        this.objectType = objectType;
        this.testing = testing;
        this.devOps = devOps;
        this.migration = migration;
    }

    public static SignObjectLicenseRequest create(
            String systemId,
            String objectHash,
            String objectType,
            boolean testing,
            boolean devOps,
            boolean migration
    ) {
        return new SignObjectLicenseRequest(systemId, objectHash, objectType, testing, devOps, migration);
    }

    public String getSystemId() {
        return systemId;
    }

    public String getObjectHash() {
        return objectHash;
    }

    public String getObjectType() {
        return objectType;
    }

    public boolean isTesting() {
        return testing;
    }

    public boolean isDevOps() {
        return devOps;
    }

    public boolean isMigration() {
        return migration;
    }
}
