/*
 * Builds the request object used to create a security content artifact, choosing the request type
 * from the tracked object type. Each builder takes the artifact name from the caller, copies
 * descriptive fields from the JSON metadata and takes the secret value from the stored credential,
 * which it decrypts before setting. The static createSecurityContentRequest is the only
 * non-private entry point. The builders share no state, and each one creates a new cipher instance
 * on every call.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.integration.cpi.entity.security.UserCredentialsKind;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.util.cipher.GarravanCipher;

import org.json.JSONObject;

public class SecurityContentRequestFactory {

    /**
     * Only USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS and SECURE_PARAMETER are handled, and any
     * other type ends in an ApplicationException. The name argument is used instead of any name
     * field in the JSON, so the request can carry a name different from the one in the metadata.
     */
    static SecurityContentRequest createSecurityContentRequest(TrackedObjectType objectType, String newSecurityContentObjectName,
                                                               SecurityContentCredential securityContentCredential, JSONObject jsonObject) {
        return switch (objectType) {
            case USER_CREDENTIALS -> prepareUserCredentialsRequest(newSecurityContentObjectName, securityContentCredential, jsonObject);
            case OAUTH2_CLIENT_CREDENTIALS -> prepareOAuth2ClientCredentialsRequest(newSecurityContentObjectName, securityContentCredential, jsonObject);
            case SECURE_PARAMETER -> prepareSecureParameterRequest(newSecurityContentObjectName, securityContentCredential, jsonObject);
            default -> throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        };
    }

    private static UserCredentialsRequest prepareUserCredentialsRequest(String name, SecurityContentCredential securityContentCredential, JSONObject jsonObject) {
        UserCredentialsRequest userCredentialsRequest = new UserCredentialsRequest();
        userCredentialsRequest.setName(name);
        // optString returns an empty string when "kind" is absent, so in that case the kind lookup
        // receives "" rather than null.
        userCredentialsRequest.setKind(UserCredentialsKind.getByApiValue(jsonObject.optString("kind")));
        userCredentialsRequest.setDescription(jsonObject.optString("description"));
        userCredentialsRequest.setUser(jsonObject.optString("user"));
        // The secret always comes from the credential record and never from the JSON, and it is
        // decrypted so that the request carries the plain password.
        userCredentialsRequest.setPassword(GarravanCipher.create().decrypt(securityContentCredential.getCredential()));
        userCredentialsRequest.setCompanyId(jsonObject.optString("companyId"));
        return userCredentialsRequest;
    }

    private static OAuth2ClientCredentialsRequest prepareOAuth2ClientCredentialsRequest(String name, SecurityContentCredential securityContentCredential, JSONObject jsonObject) {
        OAuth2ClientCredentialsRequest oAuth2ClientCredentialsRequest = new OAuth2ClientCredentialsRequest();
        oAuth2ClientCredentialsRequest.setName(name);
        oAuth2ClientCredentialsRequest.setDescription(jsonObject.optString("description"));
        // Every optional OAuth2 field below uses optString, so a missing key becomes an empty
        // string, never null.
        oAuth2ClientCredentialsRequest.setTokenServiceUrl(jsonObject.optString("tokenServiceUrl"));
        oAuth2ClientCredentialsRequest.setClientId(jsonObject.optString("clientId"));
        // The client secret is taken from the decrypted stored credential, in the same way as the
        // user password above.
        oAuth2ClientCredentialsRequest.setClientSecret(GarravanCipher.create().decrypt(securityContentCredential.getCredential()));
        oAuth2ClientCredentialsRequest.setClientAuthentication(jsonObject.optString("clientAuthentication"));
        oAuth2ClientCredentialsRequest.setScope(jsonObject.optString("scope"));
        oAuth2ClientCredentialsRequest.setScopeContentType(jsonObject.optString("scopeContentType"));
        oAuth2ClientCredentialsRequest.setResource(jsonObject.optString("resource"));
        oAuth2ClientCredentialsRequest.setAudience(jsonObject.optString("audience"));
        return oAuth2ClientCredentialsRequest;
    }

    private static SecureParameterRequest prepareSecureParameterRequest(String name, SecurityContentCredential securityContentCredential, JSONObject jsonObject) {
        SecureParameterRequest secureParameterRequest = new SecureParameterRequest();
        secureParameterRequest.setName(name);
        secureParameterRequest.setDescription(jsonObject.optString("description"));
        // A secure parameter carries only a name, a description and the decrypted value, with no
        // other JSON fields copied.
        secureParameterRequest.setSecureParam(GarravanCipher.create().decrypt(securityContentCredential.getCredential()));
        return secureParameterRequest;
    }

}
