/*
 * A process-wide singleton that reads and writes Hazelcast distributed maps, using the names of
 * the DistributedMapName constants as map names. Nothing works until initialize hands it an
 * instance. Every accessor first checks that the instance is non-null and running, and otherwise
 * returns an empty result or does nothing. Reads copy entries into local collections, so callers
 * never hold the live distributed map.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ImdgService {

    private HazelcastInstance hazelcastInstance;
    private static boolean isInitialized = false;
    private static ImdgService instance = new ImdgService();

    private ImdgService() {
    }

    public static synchronized ImdgService getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Package-private, so only code in this package can attach the instance. This also flips the
     * static flag that isInitialized reports.
     */
    void initialize(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
        this.isInitialized = true;
    }

    /**
     * Returns a point-in-time HashMap copy of every entry in the map. The copy is empty if the
     * service is not running.
     */
    public <K, V> Map<K, V> getMap(DistributedMapName mapName) {
        Map<K, V> results = new HashMap<>();
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            IMap<K, V> map = hazelcastInstance.getMap(mapName.name());
            if (map != null) {
                map.forEach(results::put);
            }
        }
        return results;
    }

    /**
     * The keys go through a HashSet, so duplicates are fetched once. Keys that are absent are
     * simply left out, and the order of the results follows the map returned by getAll, not the
     * order of the keys. A null or empty key list gives an empty list.
     */
    public <K, V> List<V> getMapValues(DistributedMapName mapName, List<K> keys) {
        List<V> results = new ArrayList<>();
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            IMap<K, V> map = hazelcastInstance.getMap(mapName.name());
            if (map != null && CollectionUtils.isNotEmpty(keys)) {
                results.addAll(map.getAll(new HashSet<K>(keys)).values());
            }
        }
        return results;
    }

    /**
     * Returns null when the key is absent or the service is not running.
     */
    public <K, V> V getMapValue(DistributedMapName mapName, K key) {
        List<V> results = getMapValues(mapName, Collections.singletonList(key));
        return CollectionUtils.isNotEmpty(results) ? results.get(0) : null;
    }

    /**
     * Null keys and null values are ignored. The current value is read first, and set is called
     * only when it differs, so unchanged values cause no write.
     */
    public <K, V> void setMapValue(DistributedMapName mapName, K key, V value) {
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            IMap<K, V> map = hazelcastInstance.getMap(mapName.name());
            if (map != null && key != null && value != null && !value.equals(map.get(key))) {
                map.set(key, value);
            }
        }
    }

    /**
     * Unlike the other accessors, this does not null-check the map returned by getMap before
     * removing.
     */
    public void remove(DistributedMapName mapName, String key) {
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            hazelcastInstance.getMap(mapName.name()).remove(key);
        }
    }

    public static enum DistributedMapName {
        POINT_VALUE,
        POINT_STATUS,
        COMPONENT_STATUS,
        LAST_SUCCESSFUL_POLL,
        USER_AUTH_SCHEME
    }
}
