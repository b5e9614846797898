/*
 * Reference kinds for security content, each with a display name used for lookup.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;

public enum SecurityContentReferenceType {
    NONE ("None"),
    USER_CREDENTIALS("User Credentials"),
    KEYSTORE_ENTRY("Keystore Entry");

    private final String name;

    SecurityContentReferenceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the display name exactly, e.g. "Keystore Entry", not the constant name; any other
     * value, null included, throws IllegalArgumentException.
     */
    public static SecurityContentReferenceType fromName(String name) {
        return Arrays.stream(SecurityContentReferenceType.values())
                .filter(securityContentReferenceType -> securityContentReferenceType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Security content reference type with name '%s' doesn't exist!", name)));
    }
}
