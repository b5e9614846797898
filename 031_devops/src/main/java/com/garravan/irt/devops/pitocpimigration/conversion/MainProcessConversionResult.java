/*
 * Collects the output of converting a main integration process, reported as type MAIN. External
 * iflow properties and linked script collection names live in insertion-ordered containers; their
 * getters return the live containers, so callers fill them directly. Namespace-prefix mappings and
 * channel mappings are created lazily on first read, and a boolean flag records the parallel
 * multicast state.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainProcessConversionResult extends ConversionResult {

    private Map<String, String> iflowExternalProperties = new LinkedHashMap<>();

    /**
     * The LinkedHashSet keeps first-added order and drops repeats, so adding the same script
     * collection name twice records it once.
     */
    private Set<String> linkedScriptCollectionNames = new LinkedHashSet<>();


    /**
     * Creates the list on first read, so this getter never returns null, even after
     * setPrefixNamespaceMappings(null): the next read replaces the null with a fresh empty list.
     */
    public List<PrefixNamespaceMapping> getPrefixNamespaceMappings() {
        if (prefixNamespaceMappings == null) {
            prefixNamespaceMappings = new ArrayList<>();
        }
        return prefixNamespaceMappings;
    }

    /**
     * Same lazy creation as the namespace mappings, but no setter exists, so the only way to fill
     * this set is through the instance returned here.
     */
    public Set<ChannelMapping> getChannelsMapping() {
        if (channelsMapping == null) {
            channelsMapping = new LinkedHashSet<>();
        }
        return channelsMapping;
    }

    private List<PrefixNamespaceMapping> prefixNamespaceMappings;

    private Set<ChannelMapping> channelsMapping;

    /**
     * Starts false and changes only through its setter.
     */
    private boolean hasParallelMulticastAndNotUpdatedManuallyYet = false;

    @Override
    public IntegrationProcessType getIntegrationProcessType() {
        return IntegrationProcessType.MAIN;
    }

    public Map<String, String> getIflowExternalProperties() {
        return iflowExternalProperties;
    }

    public Set<String> getLinkedScriptCollectionNames() {
        return linkedScriptCollectionNames;
    }

    public void setPrefixNamespaceMappings(List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        this.prefixNamespaceMappings = prefixNamespaceMappings;
    }

    public boolean isHasParallelMulticastAndNotUpdatedManuallyYet() {
        return hasParallelMulticastAndNotUpdatedManuallyYet;
    }

    public void setHasParallelMulticastAndNotUpdatedManuallyYet(boolean hasParallelMulticastAndNotUpdatedManuallyYet) {
        this.hasParallelMulticastAndNotUpdatedManuallyYet = hasParallelMulticastAndNotUpdatedManuallyYet;
    }
}
