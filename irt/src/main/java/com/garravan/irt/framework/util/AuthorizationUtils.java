/*
 * Static helpers that read the current Spring Security authentication to check for a granted
 * authority or to get the principal name. Every name-returning overload trims the name to the text
 * after its last slash.
 */
package com.garravan.irt.framework.util;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthorizationUtils {

    public static boolean isAuthorityGranted(String authority) {

        // Assumes an authentication is already in the security context. Authority names must match
        // exactly, including case.
        Collection<? extends GrantedAuthority> authorities = SecurityContextHolder.getContext().getAuthentication().getAuthorities();

        for (GrantedAuthority grantedAuthority : authorities) {

            if (grantedAuthority.getAuthority().equals(authority)) {
                return true;
            }
        }

        return false;
    }

    public static String getPrincipalName() {
        String principalName = SecurityContextHolder.getContext().getAuthentication().getName();
        return getPrincipalName(principalName);
    }

    public static String getPrincipalName(Authentication authentication) {
        return getPrincipalName(authentication.getName());
    }

    // Keeps only the part after the last "/" of the principal name
    public static String getPrincipalName(String principalName) {
        // lastIndexOf gives -1 when there is no slash, so "user" stays whole, while "realm/user"
        // gives "user".
        return principalName.substring(principalName.lastIndexOf("/") + 1);
    }

}
