/*
 * Declares the conversion of an update test configuration request into an
 * IntegrationObject.TestConfiguration value, with INSTANCE obtained through MapStruct's
 * Mappers.getMapper.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.UpdateTestConfigurationRequest;
import com.garravan.irt.common.model.IntegrationObject;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestConfigurationStructMapper {

    TestConfigurationStructMapper INSTANCE = Mappers.getMapper(TestConfigurationStructMapper.class);

    IntegrationObject.TestConfiguration updateTestConfigurationRequestToTestConfiguration(UpdateTestConfigurationRequest updateTestConfigurationRequest);
}
