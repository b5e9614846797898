/*
 * Checks whether text is a dotted IPv4 address by matching it against one precompiled regular
 * expression.
 */
package com.fendenex.common.util;

import java.util.regex.Pattern;

/**
 * Network address helpers.
 */
public final class NetworkUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private NetworkUtils() {
    }

    /** True for a dotted IPv4 address. */
    public static boolean ipAddressIsValid(String ipAddress) {
        return ipAddress != null && IPV4.matcher(ipAddress.trim()).matches();
    }
}
