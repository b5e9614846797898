/*
 * Declares a MapStruct mapping from an update request to a new
 * IntegrationObject.RecordingConfiguration and exposes one shared instance through
 * Mappers.getMapper; properties map by matching names.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.UpdateRecordingConfigurationRequest;
import com.garravan.irt.common.model.IntegrationObject;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RecordingConfigurationStructMapper {

    RecordingConfigurationStructMapper INSTANCE = Mappers.getMapper(RecordingConfigurationStructMapper.class);

    /**
     * Returns a new configuration object each time and does not change an existing one.
     */
    IntegrationObject.RecordingConfiguration updateRecordingConfigurationRequestToRecordingConfiguration(final UpdateRecordingConfigurationRequest updateRecordingConfigurationRequest);

}
