/*
 * Supplies the group category to the component data set machinery. Path, status, id and name are
 * read directly from each GroupDto, and the instances come from GroupService. The only selectable
 * points are the group's three KPI points.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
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
public class GroupDtoBuilder extends ComponentDtoBuilder<GroupDto> {

    private final GroupService groupService;

    public GroupDtoBuilder(@Lazy GroupService groupService) {
        this.groupService = groupService;
    }

    @Override
    String getPath(GroupDto instance) {
        return instance.getPath();
    }

    @Override
    ComponentStatusDto getStatus(GroupDto instance) {
        return instance.getStatus();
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
        // The incoming query is not forwarded. A null Query is always passed, and the cast selects
        // the getGroups overload that takes a Query; a null result becomes an empty list.
        QueryResult<GroupDto> results = groupService.getGroups((Query) null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    List<PointDto> getPoints(GroupDto instance) {
        List<PointDto> points = new ArrayList<>();
        // KPI points are added even when null, since buildEntry skips null points while matching
        // by name. If two KPIs share a name, the earlier one in the order 1, 2, 3 is matched
        // first.
        points.add(instance.getKpi1());
        points.add(instance.getKpi2());
        points.add(instance.getKpi3());
        return points;
    }
}
