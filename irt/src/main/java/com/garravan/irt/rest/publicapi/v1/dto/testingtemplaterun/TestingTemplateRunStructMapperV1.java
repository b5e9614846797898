/*
 * Declares MapStruct conversions from the common TestingTemplateRun model to the public v1 DTO,
 * one for a single run and one for a list of runs.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.TestingTemplateRun;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestingTemplateRunStructMapperV1 {

    /**
     * Mappers.getMapper loads the class named after this interface with an Impl suffix, so
     * TestingTemplateRunStructMapperV1Impl must stay in this package under that name.
     */
    TestingTemplateRunStructMapperV1 INSTANCE = Mappers.getMapper(TestingTemplateRunStructMapperV1.class);

    TestingTemplateRunV1 testingTemplateRunToTestingTemplateRunV1(TestingTemplateRun testingTemplateRun);

    List<TestingTemplateRunV1> testingTemplateRunListToTestingTemplateRunV1List(List<TestingTemplateRun> testingTemplateRunList);
}
