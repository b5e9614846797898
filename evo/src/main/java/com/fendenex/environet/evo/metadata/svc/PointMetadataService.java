/*
 * Each public method gathers the points of one kind of object into a list and passes it to
 * buildEntries. buildEntries turns every named point into an entry, flagged as numeric or
 * historical from the point's type and history configuration. Null points and points without a
 * name are skipped, so unset KPIs or totals produce no entry. Entries keep the order in which the
 * points were gathered.
 */
package com.fendenex.environet.evo.metadata.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CircuitPointMapper;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The point entries a data set instance offers: one per point, named after the point.
 */
@Service
public class PointMetadataService {

    public List<DataSetCategoryMetadataDto.Entry> buildCircuitPointEntryMetadata(CircuitDto circuitDto) {
        // The circuit's points come from CircuitPointMapper rather than from fields read here.
        return buildEntries(new CircuitPointMapper(circuitDto).getCircuitPoints());
    }

    public List<DataSetCategoryMetadataDto.Entry> buildDevicePointEntryMetadata(DeviceDto deviceDto) {
        List<PointDto> points = new ArrayList<>();
        // A device without a collection or without output points still yields entries for its
        // KPIs.
        if (deviceDto.getCollection() != null && deviceDto.getCollection().getOutputPoints() != null) {
            points.addAll(deviceDto.getCollection().getOutputPoints());
        }
        // Arrays.asList keeps null KPIs and buildEntries drops them; for example, two named output
        // points and only kpi1 set give three entries.
        points.addAll(Arrays.asList(deviceDto.getKpi1(), deviceDto.getKpi2(), deviceDto.getKpi3()));
        return buildEntries(points);
    }

    public List<DataSetCategoryMetadataDto.Entry> buildGroupPointEntryMetadata(GroupDto groupDto) {
        return buildEntries(Arrays.asList(groupDto.getKpi1(), groupDto.getKpi2(), groupDto.getKpi3()));
    }

    public List<DataSetCategoryMetadataDto.Entry> buildRackPointEntryMetadata(RackDto rackDto) {
        return buildEntries(Arrays.asList(rackDto.getKpi1(), rackDto.getKpi2(), rackDto.getKpi3(),
                rackDto.getTotalAmps(), rackDto.getTotalKva(), rackDto.getTotalKw()));
    }

    public List<DataSetCategoryMetadataDto.Entry> buildTenantPointEntryMetadata(TenantDto tenantDto) {
        return buildEntries(Arrays.asList(tenantDto.getKpi1(), tenantDto.getKpi2(), tenantDto.getKpi3(),
                tenantDto.getKwSum(), tenantDto.getKvaSum(), tenantDto.getAmpsSum(), tenantDto.getKwhSum()));
    }

    private List<DataSetCategoryMetadataDto.Entry> buildEntries(List<PointDto> points) {
        List<DataSetCategoryMetadataDto.Entry> entries = new ArrayList<>();
        for (PointDto point : points) {
            if (point == null || point.getName() == null) {
                continue;
            }
            DataSetCategoryMetadataDto.Entry entry = new DataSetCategoryMetadataDto.Entry();
            entry.setName(point.getName());
            // NUMERIC and NUMERIC_BITS both count as numeric; any other type, or a null type, does
            // not.
            entry.setNumeric(point.getType() == PointType.NUMERIC || point.getType() == PointType.NUMERIC_BITS);
            // A missing history config or a null enabled flag both count as not historical, since
            // Boolean.TRUE.equals(null) is false.
            entry.setHistorical(point.getHistoryConfig() != null && Boolean.TRUE.equals(point.getHistoryConfig().getEnabled()));
            // Point entries are always marked as not collections, and partiallyMatchesFilter keeps
            // its default of false.
            entry.setCollection(false);
            entries.add(entry);
        }
        return entries;
    }
}
