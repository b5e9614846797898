// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.security;

/**
 * Kind of a CPI user credential, with the value the OData API uses for it.
 */
public enum UserCredentialsKind {
    DEFAULT("default"),
    SUCCESS_FACTORS("successfactors"),
    OPEN_CONNECTORS("openconnectors");

    private final String apiValue;

    UserCredentialsKind(String apiValue) {
        this.apiValue = apiValue;
    }

    public String getApiValue() {
        return apiValue;
    }

    /** The kind for an API value (case-insensitive); DEFAULT for an empty or unknown value. */
    public static UserCredentialsKind getByApiValue(String apiValue) {
        for (UserCredentialsKind kind : values()) {
            if (kind.apiValue.equalsIgnoreCase(apiValue)) {
                return kind;
            }
        }
        return DEFAULT;
    }
}
