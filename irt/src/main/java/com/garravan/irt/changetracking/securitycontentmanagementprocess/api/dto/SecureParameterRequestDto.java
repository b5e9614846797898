/*
 * Carries a single secure parameter value for submission. The value is required, reported as the
 * credential, and encrypted in place by encryptCredentials under the SECURE_PARAMETER object type.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.util.cipher.GarravanCipher;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecureParameterRequestDto extends SecurityContentSubmissionRequestDto {

    private String secureParam;

    @Override
    public void validate(Validator<IllegalArgumentException> validator) {
        super.validate(validator);
        validator.requireStringIsNotBlank(secureParam, "secureParam must be defined");
    }

    @Override
    public TrackedObjectType getObjectType() {
        return TrackedObjectType.SECURE_PARAMETER;
    }

    @Override
    public void encryptCredentials() {
        // Replaces secureParam with its encrypted form, so getCredential returns ciphertext after
        // this call and plaintext before it.
        this.secureParam = GarravanCipher.create().encrypt(secureParam);
    }

    @Override
    public String getCredential() {
        return secureParam;
    }
}
