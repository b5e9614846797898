// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.entity;

public enum Platform {
    CPI,
    PRO,
    API_MANAGEMENT,
    API_HUB
}
