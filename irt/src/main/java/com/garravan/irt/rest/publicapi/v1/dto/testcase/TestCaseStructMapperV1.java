/*
 * Declares MapStruct mappings from the TestCase model to the public API forms; Mappers.getMapper
 * finds the implementation named after this interface plus Impl.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.TestCase;

import java.util.List;

import org.mapstruct.InheritConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestCaseStructMapperV1 {

    TestCaseStructMapperV1 INSTANCE = Mappers.getMapper(TestCaseStructMapperV1.class);

    TestCaseV1 testCaseToTestCaseV1(TestCase testCase);

    /**
     * Reuses the field mappings declared for the plain form.
     */
    @InheritConfiguration(name = "testCaseToTestCaseV1")
    TestCaseWithFilledAdditionalPropertiesV1 testCaseToTestCaseWithFilledAdditionalPropertiesV1(TestCase testCase);

    List<TestCaseWithFilledAdditionalPropertiesV1> testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(List<TestCase> testCaseList);

}
