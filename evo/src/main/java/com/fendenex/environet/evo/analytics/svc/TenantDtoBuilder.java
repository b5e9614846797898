/*
 * Supplies the tenant category to the component data set machinery. Path, status, id and name are
 * read directly from each TenantDto, and the instances come from TenantService. The selectable
 * points are the three KPIs followed by the tenant's kW, kVA, amps and kWh sum points.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Data sets of the tenant category: one per tenant, with its name, status and path, and the live
 * values of its points selected by point name.
 */
@Service
public class TenantDtoBuilder extends ComponentDtoBuilder<TenantDto> {

    private final TenantService tenantService;

    public TenantDtoBuilder(@Lazy TenantService tenantService) {
        this.tenantService = tenantService;
    }

    @Override
    String getPath(TenantDto instance) {
        return instance.getPath();
    }

    @Override
    ComponentStatusDto getStatus(TenantDto instance) {
        return instance.getStatus();
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.TENANT;
    }

    @Override
    public String getCategoryId(TenantDto instance) {
        return instance.getId();
    }

    @Override
    public String getDisplayName(TenantDto instance) {
        return instance.getName();
    }

    @Override
    public List<TenantDto> getAllInstances(Query query) {
        // The incoming query is not forwarded. A null Query is always passed, and the cast selects
        // the getTenants overload that takes a Query; a null result becomes an empty list.
        QueryResult<TenantDto> results = tenantService.getTenants((Query) null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    List<PointDto> getPoints(TenantDto instance) {
        List<PointDto> points = new ArrayList<>();
        // Null points stay in the list and are skipped by buildEntry. Because matching stops at
        // the first name match, a KPI named like a sum point hides the sum point.
        points.add(instance.getKpi1());
        points.add(instance.getKpi2());
        points.add(instance.getKpi3());
        points.add(instance.getKwSum());
        points.add(instance.getKvaSum());
        points.add(instance.getAmpsSum());
        points.add(instance.getKwhSum());
        return points;
    }
}
