/*
 * Holds the immutable values of one object license, which Jackson reads from JSON through the
 * annotated constructor. It gives the base class two things: the token string whose signature is
 * checked, and the checks on its values. equals and hashCode cover the same six fields that go
 * into the token. They leave out the security key and the model version, so two licenses that
 * differ only in signature count as equal.
 */
package com.garravan.irt.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * License of one object (by the hash of its name) on one system, for testing, DevOps and/or
 * migration.
 */
public final class ObjectLicense extends AbstractLicense {

    private final String systemId;
    private final String objectHash;
    private final String objectType;
    private final boolean testing;
    private final boolean devOps;
    private final boolean migration;

    /**
     * Jackson binds this constructor by the property names below. The base class receives the
     * version and key, and this class keeps the rest.
     */
    @JsonCreator
    public ObjectLicense(
            @JsonProperty("systemId") String systemId,
            @JsonProperty("objectHash") String objectHash,
            @JsonProperty("objectType") String objectType,
            @JsonProperty("testing") boolean testing,
            @JsonProperty("devOps") boolean devOps,
            @JsonProperty("migration") boolean migration,
            @JsonProperty("securityKey") String securityKey,
            @JsonProperty("licenseModelVersion") LicenseModelVersion licenseModelVersion) {
        super(licenseModelVersion, securityKey);
        this.systemId = systemId;
        this.objectHash = objectHash;
        this.objectType = objectType;
        this.testing = testing;
        this.devOps = devOps;
        this.migration = migration;
    }

    @Override
    public void buildToken(StringBuilder token) {
        // The signature covers exactly this string, built with no separators. A null field is
        // written as "null". For example, systemId "S1", hash "h", type null and flags
        // true/false/false give "S1hnulltruefalsefalse". Reordering or adding a field changes the
        // string, so keys signed over the old string would no longer verify.
        token.append(systemId)
             .append(objectHash)
             .append(objectType)
             .append(testing)
             .append(devOps)
             .append(migration);
    }

    @Override
    public void validateLicenseModel() {
        List<String> validationErrors = new ArrayList<>();
        addErrorToListIf(StringUtils.isBlank(systemId), "System Id must be not blank!", validationErrors);
        addErrorToListIf(StringUtils.isBlank(objectHash), "Object hash must be not blank!", validationErrors);
        // objectType is not checked here and may be blank. For example, a blank systemId with all
        // three flags false collects two messages, which are thrown together joined by a newline.
        addErrorToListIf(!testing && !devOps && !migration, "At least one of testing, devOps or migration must be set!", validationErrors);
        if (!validationErrors.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(validationErrors, "\n"));
        }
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

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Uses getClass rather than instanceof. Because the class is final, this accepts only
        // other ObjectLicense instances.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ObjectLicense that = (ObjectLicense) object;
        return testing == that.testing
            && devOps == that.devOps
            && migration == that.migration
            && Objects.equals(systemId, that.systemId)
            && Objects.equals(objectHash, that.objectHash)
            && Objects.equals(objectType, that.objectType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(systemId, objectHash, objectType, testing, devOps, migration);
    }

    @Override
    public String toString() {
        // Leaves out the security key and the model version.
        return "ObjectLicense{systemId='" + systemId + "', objectHash='" + objectHash + "', objectType='" + objectType
            + "', testing=" + testing + ", devOps=" + devOps + ", migration=" + migration + "}";
    }
}
