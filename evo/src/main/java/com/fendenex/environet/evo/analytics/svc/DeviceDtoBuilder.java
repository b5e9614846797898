/*
 * Supplies the device category to the component data set machinery. Path, status, id and name are
 * read directly from each DeviceDto, and the instances come from DeviceService. The selectable
 * points are the collection's output points followed by the three KPI points.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Data sets of the device category: one per device, with its name, status and path, and the live
 * values of its points selected by point name.
 */
@Service
public class DeviceDtoBuilder extends ComponentDtoBuilder<DeviceDto> {

    private final DeviceService deviceService;

    public DeviceDtoBuilder(@Lazy DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    @Override
    String getPath(DeviceDto instance) {
        return instance.getPath();
    }

    @Override
    ComponentStatusDto getStatus(DeviceDto instance) {
        return instance.getStatus();
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.DEVICE;
    }

    @Override
    public String getCategoryId(DeviceDto instance) {
        return instance.getId();
    }

    @Override
    public String getDisplayName(DeviceDto instance) {
        return instance.getName();
    }

    @Override
    public List<DeviceDto> getAllInstances(Query query) {
        // The incoming query is not forwarded. The call always passes a null Query, and the cast
        // selects the getDevices overload that takes a Query.
        QueryResult<DeviceDto> results = deviceService.getDevices((Query) null);
        // A null result becomes an empty list, so callers can iterate without a null check.
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    List<PointDto> getPoints(DeviceDto instance) {
        List<PointDto> points = new ArrayList<>();
        // Either the collection or its output point list may be null; in that case only the KPI
        // points are offered.
        if (instance.getCollection() != null && instance.getCollection().getOutputPoints() != null) {
            points.addAll(instance.getCollection().getOutputPoints());
        }
        // KPI points are added even when null, and buildEntry skips null points while matching by
        // name. Output points come first, so if an output point and a KPI share a name, the output
        // point is the first match and wins.
        points.add(instance.getKpi1());
        points.add(instance.getKpi2());
        points.add(instance.getKpi3());
        return points;
    }
}
