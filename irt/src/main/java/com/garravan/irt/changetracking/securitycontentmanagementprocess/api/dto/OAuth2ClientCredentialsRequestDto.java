/*
 * Carries the OAuth2 client-credentials settings for submitting security content to an agent.
 * validate adds token endpoint, client and authentication checks to the common ones, and
 * encryptCredentials replaces the secret with its encrypted form.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.util.cipher.GarravanCipher;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString(callSuper = true)
public class OAuth2ClientCredentialsRequestDto extends SecurityContentSubmissionRequestDto {

    private String tokenServiceUrl;

    private String clientId;

    private String clientSecret;

    private String clientAuthentication;

    private String scope;

    private String scopeContentType;

    private String resource;

    private String audience;

    @Override
    public void validate(Validator<IllegalArgumentException> validator) {
        // Runs the inherited agentId, operation and name checks first, so their errors are
        // registered alongside this class's own.
        super.validate(validator);
        validator.requireStringIsNotBlank(tokenServiceUrl, "tokenServiceUrl must be defined");
        validator.requireStringIsNotBlank(clientId, "clientId must be defined");
        validator.requireStringIsNotBlank(clientSecret, "clientSecret must be defined");
        // scope, scopeContentType, resource and audience are not checked and may be left null.
        validator.requireStringIsNotBlank(clientAuthentication, "clientAuthentication must be defined");
    }

    @Override
    public TrackedObjectType getObjectType() {
        return TrackedObjectType.OAUTH2_CLIENT_CREDENTIALS;
    }

    @Override
    public void encryptCredentials() {
        // Overwrites the plaintext in place, so getCredential returns ciphertext only after this
        // runs; each further call encrypts the already encrypted value again.
        this.clientSecret = GarravanCipher.create().encrypt(clientSecret);
    }

    @Override
    public String getCredential() {
        return clientSecret;
    }
}
