/*
 * Declares the MapStruct contract that turns each of the four alert metadata kinds into its export
 * DTO, one overload per kind, so the overload is picked from the static argument type.
 * Implementations delegate rule and attachment conversion to the two mappers named in uses.
 */
package com.garravan.irt.monitoring.alert.integration.export.mapper;

import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.monitoring.alert.integration.export.ApiManagementAlert;
import com.garravan.irt.monitoring.alert.integration.export.CpiAlert;
import com.garravan.irt.monitoring.alert.integration.export.MetricAlert;
import com.garravan.irt.monitoring.alert.integration.export.ProAlert;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {RuleExportMapper.class, BlobStoreEntryExportMapper.class})
public interface AlertExportMapper {

    // Mappers.getMapper finds the implementation by the Impl suffix convention, here
    // AlertExportMapperImpl.
    AlertExportMapper INSTANCE = Mappers.getMapper(AlertExportMapper.class);

    ProAlert prepareAlertForExport(ProAlertMetadata proAlertMetadata);

    CpiAlert prepareAlertForExport(CpiAlertMetadata cpiAlertMetadata);

    ApiManagementAlert prepareAlertForExport(ApiManagementAlertMetadata apiManagementAlertMetadata);

    MetricAlert prepareAlertForExport(MetricAlertMetadata metricAlertMetadata);
}
