package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.List;

/**
 * Data sets of a category whose instances have a name, a status and a path: one per instance, with
 * its name, status and path, and the live values of its points selected by point name.
 */
abstract class ComponentDtoBuilder<T> extends DtoBuilder<T> {

    static final String NAME = "NAME";
    static final String STATUS = "STATUS";
    static final String PATH = "PATH";

    abstract String getPath(T instance);

    abstract ComponentStatusDto getStatus(T instance);

    /** The points whose values the data sets can show. */
    abstract List<PointDto> getPoints(T instance);

    @Override
    protected DataSetDto createDataSet(T instance) {
        DataSetDto dataSet = new DataSetDto();
        dataSet.setPath(getPath(instance));
        dataSet.setStatus(getStatus(instance));
        return dataSet;
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, T instance, DataSetQuery.EntrySelector entrySelector) {
        String entryName = entrySelector.getEntryName();
        if (NAME.equalsIgnoreCase(entryName)) {
            entry.setValues(createSingleValueList(getDisplayName(instance)));
        } else if (STATUS.equalsIgnoreCase(entryName)) {
            entry.setValues(createSingleValueList(getStatus(instance) != null
                    ? LocaleService.formatEnum(getStatus(instance).getOverall()) : ""));
        } else if (PATH.equalsIgnoreCase(entryName)) {
            entry.setValues(createSingleValueList(getPath(instance)));
        } else if (isValidPointEntry(entrySelector)) {
            for (PointDto point : getPoints(instance)) {
                if (point != null && entryName.equalsIgnoreCase(point.getName())) {
                    buildLiveValueEntryFromPointDto(entry, point, entrySelector);
                    break;
                }
            }
        }
    }
}
