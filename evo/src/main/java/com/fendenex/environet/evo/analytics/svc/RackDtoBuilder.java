/*
 * Supplies the rack category to the component data set machinery. Path, status, id and name are
 * read directly from each RackDto, and the instances come from RackService. The selectable points
 * are the three KPIs followed by the rack's total amps, kVA and kW points.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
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
public class RackDtoBuilder extends ComponentDtoBuilder<RackDto> {

    private final RackService rackService;

    public RackDtoBuilder(@Lazy RackService rackService) {
        this.rackService = rackService;
    }

    @Override
    String getPath(RackDto instance) {
        return instance.getPath();
    }

    @Override
    ComponentStatusDto getStatus(RackDto instance) {
        return instance.getStatus();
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
        // The incoming query is not forwarded. A null Query is always passed, and the cast selects
        // the getRacks overload that takes a Query; a null result becomes an empty list.
        QueryResult<RackDto> results = rackService.getRacks((Query) null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    List<PointDto> getPoints(RackDto instance) {
        List<PointDto> points = new ArrayList<>();
        // Null points stay in the list and are skipped by buildEntry. Because matching stops at
        // the first name match, a KPI named like a total point hides the total point.
        points.add(instance.getKpi1());
        points.add(instance.getKpi2());
        points.add(instance.getKpi3());
        points.add(instance.getTotalAmps());
        points.add(instance.getTotalKva());
        points.add(instance.getTotalKw());
        return points;
    }
}
