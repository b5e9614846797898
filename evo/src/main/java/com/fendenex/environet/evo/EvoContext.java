package com.fendenex.environet.evo;

import com.fendenex.environet.evo.security.UserPrincipal;

/**
 * The user of the current thread's request, set by the login module.
 */
public final class EvoContext {

    private static final ThreadLocal<UserPrincipal> USER_PRINCIPAL = new ThreadLocal<>();

    private EvoContext() {
    }

    public static UserPrincipal getUserPrincipal() {
        return USER_PRINCIPAL.get();
    }

    public static void setUserPrincipal(UserPrincipal userPrincipal) {
        if (userPrincipal == null) {
            USER_PRINCIPAL.remove();
        } else {
            USER_PRINCIPAL.set(userPrincipal);
        }
    }
}
