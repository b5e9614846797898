// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CSRF tokens fetched from the remote system, one per client key (shared by all holders).
 */
public class CsrfTokenHolder {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public String getCsrfToken(String key) {
        return key == null ? null : TOKENS.get(key);
    }

    public void setCsrfToken(String key, String token) {
        if (key != null && token != null) {
            TOKENS.put(key, token);
        }
    }

    public void deleteCsrfToken(String key) {
        if (key != null) {
            TOKENS.remove(key);
        }
    }
}
