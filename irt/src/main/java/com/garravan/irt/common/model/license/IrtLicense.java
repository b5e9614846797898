/*
 * Holds a license whose main content is a JSON string in licenseData, parsed on demand into a
 * cached ProductLicense. It also keeps a second JSON string, additionalData, with its own parsed
 * cache. Both pairs follow the same rules: the getter parses the string once and caches the
 * object, the string setter clears that cache, and the serialize methods write the cached object
 * back to the string. Both use the jsonMapper field. The JsonIgnore fields, organizationId and the
 * two caches, are left out of the JSON form.
 */
package com.garravan.irt.common.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.license.ProductLicense;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Model object that stores license information
 */

@Getter
@Setter
@ToString(callSuper = true)
public class IrtLicense extends AbstractEntity {

    /**
     * Stored form of the license; productLicense is only its parsed cache.
     */
    private String licenseData;

    private String additionalData;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private ProductLicense productLicense;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private List<IrtLicenseItem> irtLicenseItems;

    private IrtLicenseActualData actualData;

    /**
     * Lombok names the accessors isValid() and setValid() for a boolean field with an "is" prefix.
     */
    private boolean isValid;

    public static String serializeProductLicense(ProductLicense productLicense) {
        try {
            return jsonMapper.writeValueAsString(productLicense);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing productLicense %s for IrtLicense model.", productLicense),
                    ex
            );
        }
    }

    /**
     * Unlike deserializeAdditionalData, this has no branch for null input; it passes the string
     * straight to the mapper.
     */
    public static ProductLicense deserializeLicenseData(String licenseData) {
        try {
            return jsonMapper.readValue(licenseData, ProductLicense.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing licenseData %s for IrtLicense model.", licenseData),
                    ex
            );
        }
    }

    /**
     * Parses only while the cache is null; setLicenseData is the path that clears it.
     */
    public ProductLicense getProductLicense() {
        if (productLicense == null) {
            productLicense = deserializeLicenseData(licenseData);
        }
        return productLicense;
    }

    /**
     * Dropping the cache makes the next getProductLicense call parse the new string.
     */
    public void setLicenseData(String licenseData) {
        productLicense = null;
        this.licenseData = licenseData;
    }

    /**
     * Needed after setProductLicense, because the Lombok setter changes only the cache and leaves
     * licenseData as it was.
     */
    public void serializeLicenseData() {
        licenseData = serializeProductLicense(getProductLicense());
    }

    public void stubLicenseIdAndSecretKey() {
        // Keeps the first eight characters of the id and appends dots, so "abcdef1234567" becomes
        // "abcdef12...". An id shorter than eight characters makes substring throw.
        setId(getId().substring(0, 8) + "...");
        // This still returns the cached or freshly parsed license from licenseData; changing the
        // id does not touch it.
        ProductLicense productLicense = getProductLicense();
        // Builds a new ProductLicense from the current one, the shortened id and null, then caches
        // it in place of the old one.
        setProductLicense(new ProductLicense(productLicense, getId(), null));
        // Writes the replaced license back so licenseData matches the cache.
        serializeLicenseData();
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    private static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for IrtLicense model.", additionalData),
                    ex
            );
        }
    }

    /**
     * A null string gives a fresh AdditionalData with the flag false; malformed JSON raises
     * DataDeserializationException.
     */
    private static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                    ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for IrtLicense model.", serializedAdditionalData),
                    ex
            );
        }
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        private boolean iflowHashesMigrationCompletedOrNotNeeded;

    }
}
