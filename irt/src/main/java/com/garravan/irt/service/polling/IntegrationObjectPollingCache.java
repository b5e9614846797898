/*
 * Keeps integration object polling requests in memory, keyed by request id, in a Caffeine cache
 * that drops each entry 12 hours after it was last written. save inserts or replaces by id, get
 * and containsKey look up one id, findByIntegrationObjectId scans every entry, and values exposes
 * the cache's map view.
 */
package com.garravan.irt.service.polling;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IntegrationObjectPollingCache {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectPollingCache.class);

    /**
     * Expiry counts from the last put, so saving the same id again restarts its 12-hour window;
     * reads do not extend it.
     */
    private final Cache<String, IntegrationObjectPollingRequest> integrationObjectPollingRequestsMap = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();

    public boolean containsKey(String integrationObjectPollingRequestId) {
        return integrationObjectPollingRequestsMap.asMap().containsKey(integrationObjectPollingRequestId);
    }

    public List<IntegrationObjectPollingRequest> findByIntegrationObjectId(String integrationObjectId) {
        log.debug("#search: integrationObjectId={}", integrationObjectId);
        // Linear scan over all cached requests, comparing each request's integration object id
        // with equals; with no match the result is an empty list.
        return integrationObjectPollingRequestsMap.asMap().values().stream()
            .filter(integrationObjectPollingRequest -> integrationObjectPollingRequest.getIntegrationObject().getId().equals(integrationObjectId))
            .collect(Collectors.toList());
    }

    public Collection<IntegrationObjectPollingRequest> values() {
        // Returns the view backed by the cache rather than a copy, so later saves, removals and
        // expiries show through it.
        return integrationObjectPollingRequestsMap.asMap().values();
    }

    public IntegrationObjectPollingRequest get(String integrationObjectPollingRequestId) {
        return this.integrationObjectPollingRequestsMap.getIfPresent(integrationObjectPollingRequestId);
    }

    public void save(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        String integrationObjectPollingRequestId = integrationObjectPollingRequest.getIntegrationObjectPollingRequestId();
        this.integrationObjectPollingRequestsMap.put(integrationObjectPollingRequestId, integrationObjectPollingRequest);
        log.trace(String.format("integrationObjectPollingRequest %s successfully added to cache: %s", integrationObjectPollingRequestId, integrationObjectPollingRequest));
    }

    @Deprecated
    public void remove(String integrationObjectPollingRequestId) {
        this.integrationObjectPollingRequestsMap.invalidate(integrationObjectPollingRequestId);
    }

}
