/*
 * Carries a user name and password for one credential kind, plus a company id for SUCCESS_FACTORS.
 * validate enforces these, getCredential exposes the password, and encryptCredentials encrypts it.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.integration.cpi.entity.security.UserCredentialsKind;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.util.cipher.GarravanCipher;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class UserCredentialsRequestDto extends SecurityContentSubmissionRequestDto {

    private UserCredentialsKind kind;

    private String user;

    private String password;

    private String companyId;

    @Override
    public void validate(Validator<IllegalArgumentException> validator) {
        super.validate(validator);
        validator.requireObjectIsNotNull(kind, "kind must be defined");
        validator.requireStringIsNotBlank(user, "user must be defined");
        validator.requireStringIsNotBlank(password, "password must be defined");
        // The company id is required only for SUCCESS_FACTORS. When kind is null, its error is
        // recorded above and this check is skipped.
        if (kind == UserCredentialsKind.SUCCESS_FACTORS) {
            validator.requireStringIsNotBlank(companyId, "companyId must be defined");
        }
    }

    @Override
    public TrackedObjectType getObjectType() {
        return TrackedObjectType.USER_CREDENTIALS;
    }

    @Override
    public void encryptCredentials() {
        // Only the password is encrypted; user and companyId stay as given.
        this.password = GarravanCipher.create().encrypt(password);
    }

    @Override
    public String getCredential() {
        return password;
    }
}
