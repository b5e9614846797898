package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Data sets of the group category: one per group, with its name, status and path, and the live
 * values of its points selected by point name.
 */
@Service
public class GroupDtoBuilder extends DtoBuilder<GroupDto> {

    static final String NAME = "NAME";
    static final String STATUS = "STATUS";
    static final String PATH = "PATH";

    private final GroupService groupService;

    public GroupDtoBuilder(@Lazy GroupService groupService) {
        this.groupService = groupService;
    }

    @Override
    protected DataSetDto createDataSet(GroupDto instance) {
        DataSetDto dataSet = new DataSetDto();
        dataSet.setPath(instance.getPath());
        dataSet.setStatus(instance.getStatus());
        return dataSet;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.GROUP;
    }

    @Override
    public String getCategoryId(GroupDto instance) {
        return instance.getId();
    }

    @Override
    public String getDisplayName(GroupDto instance) {
        return instance.getName();
    }

    @Override
    public List<GroupDto> getAllInstances(Query query) {
        QueryResult<GroupDto> results = groupService.getGroups((Query) null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, GroupDto instance, DataSetQuery.EntrySelector entrySelector) {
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
    List<PointDto> getPoints(GroupDto instance) {
        List<PointDto> points = new ArrayList<>();
        points.add(instance.getKpi1());
        points.add(instance.getKpi2());
        points.add(instance.getKpi3());
        return points;
    }
}
