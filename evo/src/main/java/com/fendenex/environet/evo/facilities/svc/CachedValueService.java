/*
 * Reads the live values the pollers keep in the in-memory data grid, either from a prefetched
 * CachedValuesDto or one id at a time. Callers first call getCachedValues for the kinds they will
 * read many times, then pass that DTO to the per-id getters. Each getter uses the DTO's map for
 * its kind when that map is set; otherwise it asks the grid, or ComponentStatusService for
 * component statuses, for the single id. A null DTO, or one without the relevant map, is allowed
 * and means one live lookup per call.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.imdg.ImdgService;

import java.util.Date;
import java.util.Map;

/**
 * Reads the live values that the pollers keep in the in-memory data grid: point values, point
 * statuses, component statuses and the last successful poll of each collection.
 */
public class CachedValueService {

    /** The cached value kinds a snapshot can hold. */
    public enum CacheType {
        POINT_VALUE, POINT_STATUS, COMPONENT_STATUS, LAST_POLL
    }

    /**
     * The single shared instance is built when the class loads, and its constructor fetches both
     * collaborating services.
     */
    private static final CachedValueService INSTANCE = new CachedValueService();

    private final ImdgService imdgService = ImdgService.getInstance();
    private final ComponentStatusService componentStatusService = ComponentStatusService.getInstance();

    private CachedValueService() {
    }

    public static CachedValueService getInstance() {
        return INSTANCE;
    }

    /** A snapshot of the requested kinds; the other maps stay null and are read live on demand. */
    public CachedValuesDto getCachedValues(CacheType... cacheTypes) {
        CachedValuesDto cachedValues = new CachedValuesDto();
        if (cacheTypes != null) {
            for (CacheType cacheType : cacheTypes) {
                // A type listed twice sets the same map again, and null or empty varargs leaves
                // every map null, so every later lookup goes live.
                switch (cacheType) {
                    case POINT_VALUE:
                        cachedValues.setPointValueMap(imdgService.getMap(ImdgService.DistributedMapName.POINT_VALUE));
                        break;
                    case POINT_STATUS:
                        cachedValues.setPointStatusMap(imdgService.getMap(ImdgService.DistributedMapName.POINT_STATUS));
                        break;
                    case COMPONENT_STATUS:
                        // Component statuses come from ComponentStatusService rather than straight
                        // from the grid.
                        cachedValues.setComponentStatusMap(componentStatusService.getComponentStatusMap());
                        break;
                    case LAST_POLL:
                        cachedValues.setLastSuccessfulPollMap(imdgService.getMap(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL));
                        break;
                    default:
                        break;
                }
            }
        }
        return cachedValues;
    }

    public String getPointLiveValue(String pointId, CachedValuesDto cachedValues) {
        Map<String, String> map = cachedValues == null ? null : cachedValues.getPointValueMap();
        // Once the DTO holds the map, an id missing from it gives null with no fallback to the
        // grid; only a null map falls through to a live lookup.
        if (map != null) {
            return map.get(pointId);
        }
        Object value = imdgService.getMapValue(ImdgService.DistributedMapName.POINT_VALUE, pointId);
        // The grid value is returned as its toString form, so any stored type comes back as text.
        return value == null ? null : value.toString();
    }

    public PointStatusDto getPointStatus(String pointId, CachedValuesDto cachedValues) {
        Map<String, PointStatusDto> map = cachedValues == null ? null : cachedValues.getPointStatusMap();
        if (map != null) {
            return map.get(pointId);
        }
        return imdgService.getMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId);
    }

    public ComponentStatusDto getComponentStatus(String componentId, CachedValuesDto cachedValues) {
        Map<String, ComponentStatusDto> map = cachedValues == null ? null : cachedValues.getComponentStatusMap();
        if (map != null) {
            ComponentStatusDto status = map.get(componentId);
            // Never returns null: an id with no status gets a new, empty ComponentStatusDto,
            // whichever source was used.
            return status != null ? status : new ComponentStatusDto();
        }
        ComponentStatusDto status = componentStatusService.getComponentStatus(componentId);
        return status != null ? status : new ComponentStatusDto();
    }

    /** When the collection was last polled successfully, or null if never. */
    public Date getLastSuccessfulPoll(String collectionId, CachedValuesDto cachedValues) {
        Map<String, Long> map = cachedValues == null ? null : cachedValues.getLastSuccessfulPollMap();
        Object value = map != null ? map.get(collectionId)
                : imdgService.getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, collectionId);
        // Both sources pass through the same type checks; a Number is read as epoch milliseconds,
        // so 1000 becomes a Date one second after the epoch.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        // Null, or a value of any other type, gives null.
        return null;
    }
}
