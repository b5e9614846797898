/*
 * Main-process conversion result that also collects data for the whole integration flow: external
 * properties, referenced script collections, namespace mappings, allowed headers and channel
 * mappings. Getters return the live collections, so other conversion steps fill them in place, for
 * example the module replacement step adding script collection names.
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

    /**
     * Insertion-ordered, so properties keep the order in which conversion steps add them.
     */
    private Map<String, String> iflowExternalProperties = new LinkedHashMap<>();
    /**
     * As a set, it keeps each collection name once however many scripts use it, in first-added
     * order.
     */
    private Set<String> linkedScriptCollectionNames = new LinkedHashSet<>();
    private List<PrefixNamespaceMapping> prefixNamespaceMappings;
    private List<String> allowedHeaders;
    private Set<ChannelMapping> channelsMapping;

    private boolean hasParallelMulticastAndNotUpdatedManuallyYet = false;

    public List<PrefixNamespaceMapping> getPrefixNamespaceMappings() {
        // Created on first access, so this getter does not return null, even after
        // setPrefixNamespaceMappings(null).
        if (prefixNamespaceMappings == null) {
            prefixNamespaceMappings = new ArrayList<>();
        }
        return prefixNamespaceMappings;
    }

    public List<String> getAllowedHeaders() {
        if (allowedHeaders == null) {
            allowedHeaders = new ArrayList<>();
        }
        return allowedHeaders;
    }

    public Set<ChannelMapping> getChannelsMapping() {
        if (channelsMapping == null) {
            // Lazy like the lists above; the LinkedHashSet keeps insertion order and drops
            // mappings that ChannelMapping's equality treats as duplicates.
            channelsMapping = new LinkedHashSet<>();
        }
        return channelsMapping;
    }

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

    public void setPrefixNamespaceMappings(final List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        this.prefixNamespaceMappings = prefixNamespaceMappings;
    }

    public boolean isHasParallelMulticastAndNotUpdatedManuallyYet() {
        return hasParallelMulticastAndNotUpdatedManuallyYet;
    }

    public void setHasParallelMulticastAndNotUpdatedManuallyYet(final boolean hasParallelMulticastAndNotUpdatedManuallyYet) {
        this.hasParallelMulticastAndNotUpdatedManuallyYet = hasParallelMulticastAndNotUpdatedManuallyYet;
    }
}
