// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.enums;

/**
 * Cloud Foundry services that the cloud connector connection needs.
 */
public enum TypeOfService {
    CONNECTIVITY("connectivity", "Connectivity service"),
    DESTINATION("destination", "Destination service");

    private final String label;
    private final String title;

    TypeOfService(String label, String title) {
        this.label = label;
        this.title = title;
    }

    /** Service label as it appears in VCAP_SERVICES. */
    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }
}
