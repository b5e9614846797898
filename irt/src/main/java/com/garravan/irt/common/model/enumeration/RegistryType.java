/*
 * Enumerates registry types, each with a hyphenated title, and maps agents and platforms to the
 * registry types that apply to them. Lookup goes by title through valueOfTitle or by a fragment of
 * the constant name through convertFromPartOfName. The per-platform lists serve different
 * purposes: agent registries, tracked-object search, which adds IRT_REGISTRY, and tagging rules.
 * Each of them throws IllegalArgumentException for a platform it has no case for.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

public enum RegistryType {

    PI_TPM("pi-tpm"),
    INTEGRATION_DIRECTORY("integration-directory"),
    REPOSITORY("repository"),
    CLOUD_INTEGRATION("cloud-integration"),
    CLOUD_TPM("cloud-tpm"),
    API_MANAGEMENT("api-management"),
    API_HUB("api-hub"),
    IRT_REGISTRY("irt-registry"),
    PARTNER_DIRECTORY("partner-directory"),
    SECURITY_CONTENT("security-content");

    private String title;

    RegistryType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True only for INTEGRATION_DIRECTORY and REPOSITORY.
     */
    public boolean canHaveUniqueTrackedObjectKey() {
        return INTEGRATION_DIRECTORY.equals(this) || REPOSITORY.equals(this);
    }

    /**
     * Case-insensitive substring match against the constant name, not the title, so "api" finds
     * API_MANAGEMENT and API_HUB while "api-hub" finds nothing; blank input yields a new empty
     * list.
     */
    public static List<RegistryType> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            return new ArrayList<>();
        }
        List<RegistryType> enumElements = new ArrayList<>();
        for (RegistryType registryType : values()) {
            if (StringUtils.containsIgnoreCase(registryType.name(), partOfName)) {
                enumElements.add(registryType);
            }
        }
        return enumElements;
    }

    /**
     * Exact match on the title, e.g. "cloud-tpm" gives CLOUD_TPM; null returns null, but any other
     * unknown title throws IllegalArgumentException.
     */
    public static RegistryType valueOfTitle(String title) {
        if (title == null) {
            return null;
        }
        for (RegistryType registryType : values()) {
            if (registryType.title.equals(title)) {
                return registryType;
            }
        }
        throw new IllegalArgumentException(String.format("Registry type with title '%s' wasn't found", title));
    }

    /**
     * Lists come from Arrays.asList or singletonList, so callers cannot add to them. For CPI the
     * agent's integration-suite flag decides whether CLOUD_TPM is included.
     */
    public static List<RegistryType> getRegistryTypesByAgent(Agent agent) {
        switch (agent.getPlatform()) {
            case PRO:
                return Arrays.asList(
                        INTEGRATION_DIRECTORY,
                        REPOSITORY,
                        PI_TPM
                );
            case CPI:
                return agent.isIntegrationSuite() ?
                        Arrays.asList(CLOUD_INTEGRATION, CLOUD_TPM, PARTNER_DIRECTORY, SECURITY_CONTENT) :
                        Arrays.asList(CLOUD_INTEGRATION, PARTNER_DIRECTORY, SECURITY_CONTENT);
            case API_MANAGEMENT:
                return Collections.singletonList(API_MANAGEMENT);
            case API_HUB:
                return Collections.singletonList(API_HUB);
            default:
                throw new IllegalArgumentException("Unexpected agent platform: " + agent.getPlatform().name());
        }
    }

    /**
     * Adds IRT_REGISTRY for every platform case except API_HUB, and for CPI always includes
     * CLOUD_TPM, without the agent flag used in getRegistryTypesByAgent.
     */
    public static List<RegistryType> getRegistryTypesByAgentPlatformForTrackedObjectsSearch(Platform agentPlatform) {
        switch (agentPlatform) {
            case PRO:
                return Arrays.asList(
                        INTEGRATION_DIRECTORY,
                        REPOSITORY,
                        IRT_REGISTRY
                );
            case CPI:
                return Arrays.asList(
                        CLOUD_INTEGRATION,
                        CLOUD_TPM,
                        IRT_REGISTRY
                );
            case API_MANAGEMENT:
                return Arrays.asList(
                        API_MANAGEMENT,
                        IRT_REGISTRY
                );
            case API_HUB:
                return Collections.singletonList(API_HUB);
            default:
                throw new IllegalArgumentException("Unexpected agent platform: " + agentPlatform.name());
        }
    }

    /**
     * Has no API_HUB case, so API_HUB falls to default and throws, unlike the two platform lists
     * above.
     */
    public static List<RegistryType> getRegistryTypesByAgentPlatformForTaggingRule(Platform agentPlatform) {
        switch (agentPlatform) {
            case PRO:
                return Arrays.asList(
                        INTEGRATION_DIRECTORY,
                        REPOSITORY
                );
            case CPI:
                return Arrays.asList(
                        CLOUD_INTEGRATION,
                        CLOUD_TPM
                );
            case API_MANAGEMENT:
                return Collections.singletonList(API_MANAGEMENT);
            default:
                throw new IllegalArgumentException("Unexpected agent platform: " + agentPlatform.name());
        }
    }

    public static List<RegistryType> getRegistryTypesWhichAreLinkedWithIntegrationObjects() {
        return Arrays.asList(
                INTEGRATION_DIRECTORY,
                REPOSITORY,
                CLOUD_INTEGRATION
        );
    }

    /**
     * Builds a new mutable HashSet on each call, so a caller may change it without affecting later
     * calls.
     */
    public static Set<RegistryType> getRegistryTypesThatSupportTransportValidation() {
        return SetUtils.hashSet(
            INTEGRATION_DIRECTORY,
            API_MANAGEMENT,
            CLOUD_INTEGRATION
        );
    }

    /**
     * Each of these checks compares identity with one constant; isEsr is true for REPOSITORY and
     * isCpi for CLOUD_INTEGRATION.
     */
    public boolean isIntegrationDirectory() {
        return this == INTEGRATION_DIRECTORY;
    }

    public boolean isEsr() {
        return this == REPOSITORY;
    }

    public boolean isCpi() {
        return this == CLOUD_INTEGRATION;
    }

    public boolean isCloudTpm() {
        return this == CLOUD_TPM;
    }

    public boolean isApiMgmt() {
        return this == API_MANAGEMENT;
    }

    public boolean isApiHub() {
        return this == API_HUB;
    }

    public boolean isIrtRegistry() {
        return this == IRT_REGISTRY;
    }
}
