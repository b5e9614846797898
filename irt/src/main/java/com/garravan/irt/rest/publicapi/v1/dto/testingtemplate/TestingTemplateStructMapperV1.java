/*
 * Mapping contract from the TestingTemplate model to the TestingTemplateV1 API view, for single
 * objects and for lists.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestingTemplateStructMapperV1 {

    /**
     * Mappers.getMapper finds the implementation class by the Impl suffix naming convention, so
     * the implementing class must keep its name and package.
     */
    TestingTemplateStructMapperV1 INSTANCE = Mappers.getMapper(TestingTemplateStructMapperV1.class);

    @Mappings({
            // The only renamed field; all the other properties are matched by identical names.
            @Mapping(source = "countOfAllRecordings", target = "countOfRecordings")
    })
    TestingTemplateV1 testingTemplateToTestingTemplateV1(TestingTemplate testingSchedule);

    List<TestingTemplateV1> testingTemplateListToTestingTemplateV1List(List<TestingTemplate> modelObjectsList);
}
