package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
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
public class DeviceDtoBuilder extends DtoBuilder<DeviceDto> {

    static final String NAME = "NAME";
    static final String STATUS = "STATUS";
    static final String PATH = "PATH";

    private final DeviceService deviceService;

    public DeviceDtoBuilder(@Lazy DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    @Override
    protected DataSetDto createDataSet(DeviceDto instance) {
        DataSetDto dataSet = new DataSetDto();
        dataSet.setPath(instance.getPath());
        dataSet.setStatus(instance.getStatus());
        return dataSet;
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
        QueryResult<DeviceDto> results = deviceService.getDevices((Query) null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, DeviceDto instance, DataSetQuery.EntrySelector entrySelector) {
        String entryName = entrySelector.getEntryName();
        if (NAME.equalsIgnoreCase(entryName)) {
            entry.setValues(createSingleValueList(instance.getName()));
        } else if (STATUS.equalsIgnoreCase(entryName)) {
            entry.setValues(createSingleValueList(instance.getStatus() != null
                    ? LocaleService.formatEnum(instance.getStatus().getOverall()) : ""));
        } else if (PATH.equalsIgnoreCase(entryName)) {
            entry.setValues(createSingleValueList(instance.getPath()));
        } else if (isValidPointEntry(entrySelector)) {
            for (PointDto point : getPoints(instance)) {
                if (point != null && entryName.equalsIgnoreCase(point.getName())) {
                    buildLiveValueEntryFromPointDto(entry, point, entrySelector);
                    break;
                }
            }
        }
    }

    /** The points whose values the data sets can show. */
    List<PointDto> getPoints(DeviceDto instance) {
        List<PointDto> points = new ArrayList<>();
        if (instance.getCollection() != null && instance.getCollection().getOutputPoints() != null) {
            points.addAll(instance.getCollection().getOutputPoints());
        }
        points.add(instance.getKpi1());
        points.add(instance.getKpi2());
        points.add(instance.getKpi3());
        return points;
    }
}
