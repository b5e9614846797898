/*
 * Declares conversions from TestCase models, and from the integration objects they reference, into
 * TestCaseDto, both for one item and for lists. INSTANCE obtains the implementing class through
 * MapStruct's Mappers.getMapper.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.response.TestCaseDto;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestCaseStructMapper {

    TestCaseStructMapper INSTANCE = Mappers.getMapper(TestCaseStructMapper.class);

    /**
     * The DTO's title comes from getEntityTitle because no field of the same name exists on the
     * source, so a plain name match would leave it unset.
     */
    @Mapping(target = "title", expression = "java(integrationObject.getEntityTitle())")
    TestCaseDto.IntegrationObjectDto transformIntegrationObjectToIntegrationObjectDto(IntegrationObject integrationObject);

    TestCaseDto transformTestCaseToTestCaseDto(TestCase testCase);

    List<TestCaseDto> transformTestCaseListToTestCaseDtoList(List<TestCase> testCases);
}
