/*
 * MapStruct mapper that declares conversions from CPI artifacts and run-step properties into the
 * application's model types. INSTANCE comes from Mappers.getMapper, which loads the implementing
 * class found by MapStruct's naming convention.
 */
package com.garravan.irt.hcp.integration.util;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.RunStepProperty;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface CpiDtoMapper {
    CpiDtoMapper INSTANCE = Mappers.getMapper(CpiDtoMapper.class);

    /**
     * These three sources are routed into the nested deserializedAdditionalData object, and all
     * other fields map by matching names, so version ends up both in designArtifactVersion and in
     * the top-level version.
     */
    @Mappings({
            @Mapping(source = "packageTechnicalName", target = "deserializedAdditionalData.packageTechnicalName"),
            @Mapping(source = "packageExternalId", target = "deserializedAdditionalData.packageExternalId"),
            @Mapping(source = "version", target = "deserializedAdditionalData.designArtifactVersion"),
    })
    CpiIntegrationObjectData cpiArtifactToCpiIntegrationObjectData(CpiArtifact cpiArtifact);

    /**
     * Each list mapping applies its single-element method to every element in order.
     */
    List<CpiIntegrationObjectData> cpiArtifactsToCpiIntegrationObjectDataList(List<CpiArtifact> cpiArtifacts);

    RunStepProperty messageRunStepPropertyToRunStepProperty(MessageRunStepProperty messageRunStepProperty);

    List<RunStepProperty> messageRunStepPropertiesToRunStepProperties(List<MessageRunStepProperty> messageRunStepProperties);
}
