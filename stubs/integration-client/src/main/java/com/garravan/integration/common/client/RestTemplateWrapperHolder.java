// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Per-key cache of the HTTP sessions (client, cookies, tokens) that the clients keep for an
 * agent. Deleting a key makes the next call open a new session with the current credentials.
 */
public final class RestTemplateWrapperHolder {

    private static final Map<String, Object> WRAPPERS = new ConcurrentHashMap<>();
    private static final Map<String, Object> WRAPPERS_WITH_INTERCEPTORS = new ConcurrentHashMap<>();

    private RestTemplateWrapperHolder() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getRestTemplateWrapper(String key, Function<String, T> creator) {
        return (T) WRAPPERS.computeIfAbsent(key, creator);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getRestTemplateWrapperSingletonWithInterceptors(String key, Function<String, T> creator) {
        return (T) WRAPPERS_WITH_INTERCEPTORS.computeIfAbsent(key, creator);
    }

    public static void deleteRestTemplateWrapper(String key) {
        if (key != null) {
            WRAPPERS.remove(key);
        }
    }

    public static void deleteRestTemplateWrapperSingletonWithInterceptors(String key) {
        if (key != null) {
            WRAPPERS_WITH_INTERCEPTORS.remove(key);
        }
    }
}
