// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.message_sender;

import lombok.Data;

/**
 * How a test message is authenticated when sent to an integration flow endpoint: basic (the
 * connection's user) or OAuth client credentials from the token URL; the key names the cached
 * session; csrfProtected asks for a CSRF token first.
 */
@Data
public class MessageSendingAdditionalProperties {

    private boolean useOAuth;
    private String oauthUrl;
    private String sessionKey;
    private boolean csrfProtected;

    public static MessageSendingAdditionalProperties oauth(String oauthUrl, String sessionKey, boolean csrfProtected) {
        MessageSendingAdditionalProperties properties = new MessageSendingAdditionalProperties();
        properties.setUseOAuth(true);
        properties.setOauthUrl(oauthUrl);
        properties.setSessionKey(sessionKey);
        properties.setCsrfProtected(csrfProtected);
        return properties;
    }

    public static MessageSendingAdditionalProperties basicAuthorization(String sessionKey, boolean csrfProtected) {
        MessageSendingAdditionalProperties properties = new MessageSendingAdditionalProperties();
        properties.setSessionKey(sessionKey);
        properties.setCsrfProtected(csrfProtected);
        return properties;
    }
}
