/*
 * User account entity that also acts as an AuthorizedUser, answering role checks from its
 * userRoles list. Extra per-user settings are stored as a JSON string in additionalData and cached
 * as an AdditionalData object, parsed on first access and cleared whenever the string is replaced.
 * Edits to the cached object reach the string only after serializeAdditionalData() is called.
 * Static helpers overwrite passwords with PWD_STUB.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;

/**
 * User model.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class User extends AbstractEntity implements AuthorizedUser {

    /**
     * The stub for password hiding.
     */
    public static final String PWD_STUB = "SECURED";

    private String organizationId;
    private String email;
    private String name;
    /**
     * Excluded from toString, together with the other sensitive and bulky fields, so logged users
     * do not show them.
     */
    @ToString.Exclude
    private String password;
    private boolean active;
    private boolean passwordChangeRequired;
    @ToString.Exclude
    private String additionalData;
    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;
    @ToString.Exclude
    private List<String> userRoles;
    @ToString.Exclude
    private List<String> messageMonitorFilterRoles;

    @ToString.Exclude
    private boolean passwordChanged;
    @ToString.Exclude
    private String oldPassword;

    @JsonIgnore
    public User getSelf() {
        return this;
    }

    /**
     * Replace User password by stub.
     *
     */
    public static void replacePasswordByStub(User user) {
        // A null user is skipped rather than raising an error.
        if (user == null) {
            return;
        }
        // Writes the field directly, bypassing any setter, so the real password in this object is
        // lost.
        user.password = PWD_STUB;
    }

    /**
     * Replace passwords by stubs in all specified users.
     *
     */
    public static void replacePasswordByStub(List<User> users) {
        // Does nothing for a null or empty list; a null element is skipped by the single-user
        // overload.
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        for (User user : users) {
            replacePasswordByStub(user);
        }
    }

    @Override
    public String getTechnicalId() {
        // Email serves as this user's technical id.
        return email;
    }

    @Override
    public boolean isTechnical() {
        return false;
    }

    @Override
    public boolean hasUserRole(String userRole) {
        // Requires userRoles to be set; a null list throws NullPointerException.
        return userRoles.contains(userRole);
    }

    public boolean canBeTransportReviewer() {
        // Any one of the admin, DevOps operator or DevOps manager roles is enough.
        return hasUserRole(UserRole.IRT_ADMIN.getName()) ||
            hasUserRole(UserRole.IRT_DEV_OPS_OPERATOR.getName()) ||
            hasUserRole(UserRole.IRT_DEV_OPS_MANAGER.getName());
    }

    /**
     * Transport executors need the same roles as transport reviewers.
     */
    public boolean canBeTransportReviewerOrExecutor() {
        return canBeTransportReviewer();
    }

    public boolean canBeLandscapeDeveloper() {
        // Reviewer roles or the DevOps configurator role qualify.
        return canBeTransportReviewer() ||
            hasUserRole(UserRole.IRT_DEV_OPS_CONFIGURATOR.getName());
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parses lazily on first call; the result is reused until setAdditionalData clears it.
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for User model.", additionalData), ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields an empty AdditionalData, and so does the JSON text null, which
            // Jackson reads as a null object; parse errors become DataDeserializationException.
            return serializedAdditionalData != null
                ? Optional.ofNullable(jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)).orElseGet(AdditionalData::new)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for User model.", serializedAdditionalData), ex
            );
        }
    }

    public static void deserializeAdditionalData(User user) {
        // Parses the user's raw string and stores the result in the cache, replacing any earlier
        // cached object.
        user.setDeserializedAdditionalData(deserializeAdditionalData(user.additionalData));
    }

    public void setAdditionalData(String additionalData) {
        // Drops the cache so the next getDeserializedAdditionalData call parses the new string;
        // this explicit setter is used in place of one Lombok would generate.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Writes the cached object back as JSON, parsing first if the cache is empty; a null
        // additionalData therefore becomes the JSON of an empty AdditionalData.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Value object stored as JSON in User.additionalData; equality compares both fields.
     */
    @EqualsAndHashCode
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private List<String> mappedSapUserNames;

        private String additionalInfo;

        public List<String> getMappedSapUserNames() {
            // Creates the list on demand so the getter never returns null; the returned list is
            // the live field, so adding to it changes this object.
            if (mappedSapUserNames == null) {
                mappedSapUserNames = new ArrayList<>();
            }
            return mappedSapUserNames;
        }
    }
}
