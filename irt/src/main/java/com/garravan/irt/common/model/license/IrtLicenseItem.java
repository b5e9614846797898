/*
 * Holds one license item whose license payload is stored as a JSON string in licenseItemData and
 * exposed as an ObjectLicense parsed on demand. The parsed object is cached in objectLicense.
 * Setting new data clears that cache. serializeLicenseItemData writes the cached or freshly parsed
 * object back to the string, so changes made to a returned ObjectLicense reach licenseItemData
 * only after that call.
 */
package com.garravan.irt.common.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.license.ObjectLicense;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;

@Getter
@Setter
@ToString(callSuper = true)
public class IrtLicenseItem extends AbstractEntity {

    private String licenseId;
    private String systemId;
    private String objectHash;
    private String licenseItemData;

    @JsonIgnore
    private String organizationId;

    /**
     * Kept out of JSON so only the string form is emitted, because this field is just a cache of
     * licenseItemData.
     */
    @JsonIgnore
    private ObjectLicense objectLicense;

    private String trackedObjectId;

    private String objectName;
    private TrackedObjectType objectType;

    private boolean active = false;

    /**
     * Ignored for JSON because serializing a getter that returns this object would recurse into it
     * without end.
     */
    @JsonIgnore
    public IrtLicenseItem getSelf() {
        return this;
    }

    public static String serializeObjectLicense(ObjectLicense objectLicense) {
        try {
            return jsonMapper.writeValueAsString(objectLicense);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing objectLicense %s for IrtLicense model.", objectLicense), ex);
        }
    }

    public static ObjectLicense deserializeLicenseItemData(String licenseItemData) {
        try {
            return jsonMapper.readValue(licenseItemData, ObjectLicense.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing licenseItemData %s for IrtLicense model.", licenseItemData), ex);
        }
    }

    // Lazily deserialized from licenseItemData on first access
    public ObjectLicense getObjectLicense() {
        if (objectLicense == null) {
            // A parse failure surfaces as DataDeserializationException and nothing is cached, so
            // the next call tries to parse again.
            objectLicense = deserializeLicenseItemData(licenseItemData);
        }
        return objectLicense;
    }

    public void setLicenseItemData(String licenseItemData) {
        // The cache is cleared first so getObjectLicense cannot return an object built from the
        // previous string.
        this.objectLicense = null;
        this.licenseItemData = licenseItemData;
    }

    public void serializeLicenseItemData() {
        this.licenseItemData = serializeObjectLicense(getObjectLicense());
    }
}
