/*
 * Treats a string as a JWT when it has exactly two dots; null yields false.
 */
package com.garravan.irt.shared.auth.utils;

import org.apache.commons.lang3.StringUtils;

public class TokenUtils {

    public static boolean isJwtToken(String token) {
        return StringUtils.countMatches(token, ".") == 2;
    }
}
