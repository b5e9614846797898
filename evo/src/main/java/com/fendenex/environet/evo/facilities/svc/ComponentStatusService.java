/*
 * Keeps per-point and per-component status in two distributed maps of the in-memory data grid and
 * combines component statuses into a rollup. Component statuses are stored as ten-int arrays:
 * serializeComponentStatusDto writes them and deserializeComponentStatusDto reads them back, so
 * both must keep the same slot order. getRollupStatus gathers DTOs either from a caller-supplied
 * cache or from the grid and counts how many components show each status. updateOverallStatus then
 * picks the rollup's overall status by walking STATUS_PRIORITY_ORDER. A single shared instance is
 * reached through getInstance.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.imdg.ImdgService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ComponentStatusService
{
    /**
     * Earlier entries outrank later ones when an overall status is chosen: any ALARM count beats
     * DOWN, DOWN beats WARNING, and so on down to UNKNOWN last.
     */
    public static final List<ComponentStatus> STATUS_PRIORITY_ORDER = new ArrayList<>(Arrays.asList(ComponentStatus.ALARM,
                                                                                                     ComponentStatus.DOWN,
                                                                                                     ComponentStatus.WARNING,
                                                                                                     ComponentStatus.INFO,
                                                                                                     ComponentStatus.MAINTENANCE,
                                                                                                     ComponentStatus.FAULT,
                                                                                                     ComponentStatus.NORMAL,
                                                                                                     ComponentStatus.DISABLED,
                                                                                                     ComponentStatus.UNKNOWN));

    private final ImdgService imdgService = ImdgService.getInstance();

    /**
     * Eagerly created singleton. The constructor is private, so getInstance is the only way to
     * obtain it.
     */
    private static final ComponentStatusService instance = new ComponentStatusService();
    public static ComponentStatusService getInstance()
    {
        return instance;
    }
    private ComponentStatusService(){}

    /**
     * Looks up the {@link ComponentStatus} for the given string, handling unknown enum values gracefully.
     *
     * @param statusString
     * @return the {@link ComponentStatus} for the matching {@param statusString}.  If there is no match
     *         an {@link ComponentStatus#UNKNOWN} is returned.
     */
    public ComponentStatus lookupComponentStatus(String statusString)
    {
        ComponentStatus componentStatus = CommonUtils.enumLookup(statusString, ComponentStatus.class);
        // Whenever enumLookup yields null, the result falls back to UNKNOWN instead of null.
        return (componentStatus != null) ? componentStatus : ComponentStatus.UNKNOWN;
    }

    Map<String, PointStatusDto> getPointStatusMap()
    {
        // Entries are copied into a new HashMap, so callers can add or remove keys without
        // touching the map object returned by getMap.
        Map<String, PointStatusDto> results = new HashMap<>();
        Map<String, PointStatusDto> pointStatusMap = this.imdgService.getMap(ImdgService.DistributedMapName.POINT_STATUS);
        results.putAll(pointStatusMap);
        return results;
    }

    PointStatusDto getPointStatus(String pointId)
    {
        return this.imdgService.getMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId);
    }

    public void setPointStatus(String pointId, PointStatusDto status)
    {
        // A null status is ignored rather than stored, so this method cannot clear an entry.
        if (status != null)
        {
            this.imdgService.setMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId, status);
        }
    }

    public Map<String, ComponentStatusDto> getComponentStatusMap()
    {
        Map<String, ComponentStatusDto> results = new HashMap<>();
        // Stored values are the compact int arrays, and each one is turned back into a DTO per
        // component id.
        Map<String, int[]> componentStatusMap = this.imdgService.getMap(ImdgService.DistributedMapName.COMPONENT_STATUS);

        componentStatusMap.forEach((componentId, value) -> results.put(componentId, deserializeComponentStatusDto(value)));

        return results;
    }

    public ComponentStatusDto getComponentStatus(String componentId)
    {
        // If the grid gives back null for the id, deserialization yields a new, unpopulated DTO
        // rather than null.
        return deserializeComponentStatusDto(this.imdgService.getMapValue(ImdgService.DistributedMapName.COMPONENT_STATUS, componentId));
    }

    public void setComponentStatus(String componentId, ComponentStatusDto componentStatusDto)
    {
        // As with points, a null DTO is ignored; otherwise it is stored in its compact int-array
        // form.
        if (componentStatusDto != null)
        {
            this.imdgService.setMapValue(ImdgService.DistributedMapName.COMPONENT_STATUS, componentId, serializeComponentStatusDto(componentStatusDto));
        }
    }

    void updateOverallStatus(ComponentStatusDto componentStatusDto)
    {
        // Stays UNKNOWN when no status in the priority list has a positive count.
        ComponentStatus overallStatus = ComponentStatus.UNKNOWN;
        for (ComponentStatus componentStatus : STATUS_PRIORITY_ORDER)
        {
            int statusCount = getCount(componentStatus, componentStatusDto);
            if (statusCount > 0)
            {
                overallStatus = componentStatus;
                break;
            }
        }

        componentStatusDto.setOverall(overallStatus);
    }

    public ComponentStatusDto getRollupStatus(List<String> componentIds)
    {
        return getRollupStatus(componentIds, null);
    }

    /**
     * Each contributing component adds at most 1 to each status count, so rollup counts are
     * numbers of components, not sums of the components' own counts. An empty or null id list
     * returns a new DTO without calling updateOverallStatus.
     */
    public ComponentStatusDto getRollupStatus(List<String> componentIds, CachedValuesDto cachedValues)
    {
        ComponentStatusDto rollupStatus = new ComponentStatusDto();

        if (CollectionUtils.isEmpty(componentIds))
        {
            return rollupStatus;
        }

        List<ComponentStatusDto> componentStatusDtos = new ArrayList<>();

        // When a component map is present, cached values are used instead of the grid, and ids
        // missing from that map are skipped.
        if (cachedValues != null && cachedValues.getComponentStatusMap() != null)
        {
            for (String componentId : componentIds)
            {
                ComponentStatusDto componentStatusDto = cachedValues.getComponentStatusMap().get(componentId);
                if (componentStatusDto != null)
                {
                    componentStatusDtos.add(componentStatusDto);
                }
            }
        }
        else
        {
            List<int[]> cacheValues = getComponentStatusCacheValues(componentIds);
            for (int[] cacheValue : cacheValues)
            {
                componentStatusDtos.add(deserializeComponentStatusDto(cacheValue));
            }
        }

        for (ComponentStatusDto componentStatusDto : componentStatusDtos)
        {
            // A total of 0 means the component has no counts of its own, so only its overall
            // status is counted, as decided by getRollupStatusIncrementValue.
            int statusCountsTotal = componentStatusDto.getTotalCount();

            ComponentStatus overallStatus = componentStatusDto.getOverall();

            rollupStatus.setAlarmCount(rollupStatus.getAlarmCount() +
                                               getRollupStatusIncrementValue(overallStatus, ComponentStatus.ALARM, componentStatusDto.getAlarmCount(), statusCountsTotal));

            rollupStatus.setWarningCount(rollupStatus.getWarningCount() +
                                                 getRollupStatusIncrementValue(overallStatus, ComponentStatus.WARNING, componentStatusDto.getWarningCount(), statusCountsTotal));

            rollupStatus.setInfoCount(rollupStatus.getInfoCount() +
                                              getRollupStatusIncrementValue(overallStatus, ComponentStatus.INFO, componentStatusDto.getInfoCount(), statusCountsTotal));

            rollupStatus.setDownCount(rollupStatus.getDownCount() +
                                              getRollupStatusIncrementValue(overallStatus, ComponentStatus.DOWN, componentStatusDto.getDownCount(), statusCountsTotal));

            rollupStatus.setFaultCount(rollupStatus.getFaultCount() +
                                               getRollupStatusIncrementValue(overallStatus, ComponentStatus.FAULT, componentStatusDto.getFaultCount(), statusCountsTotal));

            rollupStatus.setMaintenanceCount(rollupStatus.getMaintenanceCount() +
                                                     getRollupStatusIncrementValue(overallStatus, ComponentStatus.MAINTENANCE, componentStatusDto.getMaintenanceCount(), statusCountsTotal));

            rollupStatus.setDisabledCount(rollupStatus.getDisabledCount() +
                                                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.DISABLED, componentStatusDto.getDisabledCount(), statusCountsTotal));

            rollupStatus.setNormalCount(rollupStatus.getNormalCount() +
                                                getRollupStatusIncrementValue(overallStatus, ComponentStatus.NORMAL, componentStatusDto.getNormalCount(), statusCountsTotal));

            rollupStatus.setUnknownCount(rollupStatus.getUnknownCount() +
                                                 getRollupStatusIncrementValue(overallStatus, ComponentStatus.UNKNOWN, componentStatusDto.getUnknownCount(), statusCountsTotal));
        }

        // Example: component A has alarmCount 2 and normalCount 5, and component B has no counts
        // and overall DOWN. The rollup gets alarm 1, normal 1 and down 1, and its overall becomes
        // ALARM because ALARM comes first in the priority order.
        updateOverallStatus(rollupStatus);

        return rollupStatus;
    }

    /**
     * Maps a status to its DTO counter. Every constant in STATUS_PRIORITY_ORDER has a case, and
     * any other value gives 0.
     */
    private int getCount(ComponentStatus componentStatus, ComponentStatusDto componentStatusDto)
    {
        switch (componentStatus)
        {
            case NORMAL:
                return componentStatusDto.getNormalCount();

            case UNKNOWN:
                return componentStatusDto.getUnknownCount();

            case DISABLED:
                return componentStatusDto.getDisabledCount();

            case MAINTENANCE:
                return componentStatusDto.getMaintenanceCount();

            case DOWN:
                return componentStatusDto.getDownCount();

            case FAULT:
                return componentStatusDto.getFaultCount();

            case INFO:
                return componentStatusDto.getInfoCount();

            case WARNING:
                return componentStatusDto.getWarningCount();

            case ALARM:
                return componentStatusDto.getAlarmCount();

            default:
                return 0;
        }
    }

    /**
     * Fetches the raw arrays for all ids in one grid call; a null or empty id list returns an
     * empty list without touching the grid.
     */
    private List<int[]> getComponentStatusCacheValues(List<String> componentIds)
    {
        List<int[]> values = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(componentIds))
        {
            values = this.imdgService.getMapValues(ImdgService.DistributedMapName.COMPONENT_STATUS, componentIds);
        }

        return values;
    }

    /**
     * Returns 1 or 0. With a nonzero total, it returns 1 whenever statusCount is positive; with a
     * zero total, it returns 1 only when compareStatus equals the component's overall status.
     * overallComponentStatus must be non-null in the zero-total case.
     */
    private int getRollupStatusIncrementValue(ComponentStatus overallComponentStatus, ComponentStatus compareStatus, int statusCount, int statusCountsTotal)
    {
        if (statusCountsTotal == 0)
        {
            if (overallComponentStatus.equals(compareStatus))
            {
                return 1;
            }
        }
        else if (statusCount > 0)
        {
            return 1;
        }

        return 0;
    }

    /**
     * This will take a {@link ComponentStatusDto} and return a compact int[] to be put into the
     * In-Memory-Data-Grid (IMDG) cache. The order here has to match the order in
     * {@link ComponentStatusService#deserializeComponentStatusDto(int[])}.
     *
     * The array returned by this method should only be used when retrieving/putting values
     * in the underlying IMDG cache. Everything else should be using the {@link ComponentStatusDto} object
     * throughout.
     *
     * @param componentStatusDto
     * @return the integer values from the {@link ComponentStatusDto} to be used in the
     *         underlying IMDG cache.
     */
    private int[] serializeComponentStatusDto(ComponentStatusDto componentStatusDto)
    {
        // Slot 0 holds the overall status's ordinal, so reordering the ComponentStatus constants
        // changes how stored arrays are read, and getOverall must be non-null. Slots 1 to 9 hold
        // counts in the order alarm, warning, info, fault, down, maintenance, disabled, normal,
        // unknown.
        return new int[] { componentStatusDto.getOverall().ordinal(),
                componentStatusDto.getAlarmCount(),
                componentStatusDto.getWarningCount(),
                componentStatusDto.getInfoCount(),
                componentStatusDto.getFaultCount(),
                componentStatusDto.getDownCount(),
                componentStatusDto.getMaintenanceCount(),
                componentStatusDto.getDisabledCount(),
                componentStatusDto.getNormalCount(),
                componentStatusDto.getUnknownCount() };
    }

    /**
     * This will take a compact array of ints from the underlying IMDG cache {@param cachedValue}
     * and return the {@link ComponentStatusDto} representation to be used in all in-memory operations.
     * This method should not be used unless reading values from the underlying IMDG cache. Everything else should
     * be using the {@link ComponentStatusDto} object throughout.
     *
     * @param cachedValue
     * @return the {@link ComponentStatusDto} object deserialized from the array of ints in the cache
     */
    private ComponentStatusDto deserializeComponentStatusDto(int[] cachedValue)
    {
        ComponentStatusDto componentStatusDto = new ComponentStatusDto();

        if (cachedValue != null)
        {
            // Fields are filled by position. A shorter array leaves the remaining fields at the
            // DTO's defaults, and slots beyond 9 are ignored.
            for (int i=0; i<cachedValue.length; i++)
            {
                int statusValue = cachedValue[i];
                if (i == 0)
                {
                    // Slot 0 is an ordinal, turned back into the constant by indexing values().
                    componentStatusDto.setOverall(ComponentStatus.values()[statusValue]);
                }
                else if (i == 1)
                {
                    componentStatusDto.setAlarmCount(statusValue);
                }
                else if (i == 2)
                {
                    componentStatusDto.setWarningCount(statusValue);
                }
                else if (i == 3)
                {
                    componentStatusDto.setInfoCount(statusValue);
                }
                else if (i == 4)
                {
                    componentStatusDto.setFaultCount(statusValue);
                }
                else if (i == 5)
                {
                    componentStatusDto.setDownCount(statusValue);
                }
                else if (i == 6)
                {
                    componentStatusDto.setMaintenanceCount(statusValue);
                }
                else if (i == 7)
                {
                    componentStatusDto.setDisabledCount(statusValue);
                }
                else if (i == 8)
                {
                    componentStatusDto.setNormalCount(statusValue);
                }
                else if (i == 9)
                {
                    componentStatusDto.setUnknownCount(statusValue);
                }
            }
        }

        return componentStatusDto;
    }
}
