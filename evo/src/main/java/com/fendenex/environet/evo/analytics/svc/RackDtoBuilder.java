package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Data sets of the rack category: one per rack, with its name, status and path, and the live
 * values of its points selected by point name.
 */
@Service
public class RackDtoBuilder extends DtoBuilder<RackDto> {

    static final String NAME = "NAME";
    static final String STATUS = "STATUS";
    static final String PATH = "PATH";

    private final RackService rackService;

    public RackDtoBuilder(@Lazy RackService rackService) {
        this.rackService = rackService;
    }

    @Override
    protected DataSetDto createDataSet(RackDto instance) {
        DataSetDto dataSet = new DataSetDto();
        dataSet.setPath(instance.getPath());
        dataSet.setStatus(instance.getStatus());
        return dataSet;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.RACK;
    }

    @Override
    public String getCategoryId(RackDto instance) {
        return instance.getId();
    }

    @Override
    public String getDisplayName(RackDto instance) {
        return instance.getName();
    }

    @Override
    public List<RackDto> getAllInstances(Query query) {
        QueryResult<RackDto> results = rackService.getRacks((Query) null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, RackDto instance, DataSetQuery.EntrySelector entrySelector) {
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
    List<PointDto> getPoints(RackDto instance) {
        List<PointDto> points = new ArrayList<>();
        points.add(instance.getKpi1());
        points.add(instance.getKpi2());
        points.add(instance.getKpi3());
        points.add(instance.getTotalAmps());
        points.add(instance.getTotalKva());
        points.add(instance.getTotalKw());
        return points;
    }
}
