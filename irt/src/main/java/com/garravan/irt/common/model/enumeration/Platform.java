/*
 * Integration platforms, with helpers that search them by name, map integration object types to a
 * platform, and list the platforms each feature supports. Most feature lists hold only PRO and
 * CPI. Synchronization also adds both API constants, while landscape and support tool add
 * API_MANAGEMENT.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum Platform {
    CPI,
    PRO,
    API_MANAGEMENT,
    API_HUB;

    public static List<Platform> filterPlatformsByPartialName(String partOfPlatform) {
        // Case-insensitive substring match on the constant name, e.g. "api" gives API_MANAGEMENT
        // and API_HUB. An empty string gives all four platforms, and null throws
        // NullPointerException.
        return Stream.of(Platform.values())
            .filter(platform -> platform.name().toLowerCase().contains(partOfPlatform.toLowerCase()))
            .collect(Collectors.toList());
    }

    public static Platform identifyPlatformByObjectType(IntegrationObjectType integrationObjectType) {
        // CHAIN has no platform and falls to the throwing default, and so would any constant added
        // without a case.
        switch (integrationObjectType) {
            case IFLOW:
                return CPI;
            case ICO:
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
            case RECEIVER_DETERMINATION:
                return PRO;
            default:
                throw new ApplicationModelException("Unexpected integration object type: " + integrationObjectType.name());
        }
    }

    /**
     * Each list helper builds a new fixed-size list per call, so callers can't add or remove
     * platforms.
     */
    public static List<Platform> getAvailablePlatformsForCreatingAndTestingIntegrationObjects() {
        return Arrays.asList(PRO, CPI);
    }

    public static List<Platform> getAvailablePlatformsForTicketProcessing() {
        return Arrays.asList(PRO, CPI);
    }

    public static List<Platform> getAvailablePlatformsForWsPolling() {
        return Arrays.asList(PRO, CPI);
    }

    public static List<Platform> getAvailablePlatformsForMonitoredMessagesPolling() {
        return Arrays.asList(PRO, CPI);
    }

    public static List<Platform> getAvailablePlatformsForCttSynchronization() {
        return Arrays.asList(PRO, CPI, API_MANAGEMENT, API_HUB);
    }

    public static List<Platform> getAvailablePlatformsForLandscape() {
        return Arrays.asList(PRO, CPI, API_MANAGEMENT);
    }

    public static List<Platform> getAvailablePlatformsForSupportTool() {
        return Arrays.asList(PRO, CPI, API_MANAGEMENT);
    }

    /**
     * isPi is true only for PRO.
     */
    public boolean isPi() {
        return this == PRO;
    }

    public boolean isCpi() {
        return this == CPI;
    }

    public boolean isApiMgmt() {
        return this == API_MANAGEMENT;
    }

    public boolean isApiHub() {
        return this == API_HUB;
    }
}
