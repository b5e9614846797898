/*
 * Declares the mapping from the domain TestRun to the public TestRunV1, for single objects and
 * lists; INSTANCE exposes the MapStruct implementation.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.model.TestRun;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestRunStructMapperV1 {

    /**
     * Mappers.getMapper finds the implementation by the interface name plus the Impl suffix.
     */
    TestRunStructMapperV1 INSTANCE = Mappers.getMapper(TestRunStructMapperV1.class);

    TestRunV1 testRunToTestRunV1(TestRun testRun);

    List<TestRunV1> testRunListToTestRunV1List(List<TestRun> testRunList);
}
