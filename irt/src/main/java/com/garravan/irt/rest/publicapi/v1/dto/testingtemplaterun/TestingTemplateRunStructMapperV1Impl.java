/*
 * Implements the run mapper by copying fields one at a time from the model into a new
 * TestingTemplateRunV1. The list method loops over its input and hands each element to the
 * single-run method, so both share the same field copying and null handling.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.TestingTemplateRun;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"java:S6830"})
public class TestingTemplateRunStructMapperV1Impl implements TestingTemplateRunStructMapperV1 {

    @Override
    public TestingTemplateRunV1 testingTemplateRunToTestingTemplateRunV1(TestingTemplateRun testingTemplateRun) {
        // A null run yields null rather than an empty DTO, so inside a list it becomes a null
        // element at the same position.
        if ( testingTemplateRun == null ) {
            return null;
        }
        TestingTemplateRunV1 testingTemplateRunV1 = new TestingTemplateRunV1();
        // All fifteen DTO fields are set below. A field added to TestingTemplateRunV1 needs a
        // matching line here, or it stays at its Java default.
        testingTemplateRunV1.setId( testingTemplateRun.getId() );
        testingTemplateRunV1.setTestingTemplateId( testingTemplateRun.getTestingTemplateId() );
        testingTemplateRunV1.setRunDate( testingTemplateRun.getRunDate() );
        testingTemplateRunV1.setRunBy( testingTemplateRun.getRunBy() );
        testingTemplateRunV1.setTestCaseCount( testingTemplateRun.getTestCaseCount() );
        testingTemplateRunV1.setSuccessfulCount( testingTemplateRun.getSuccessfulCount() );
        testingTemplateRunV1.setFailedCount( testingTemplateRun.getFailedCount() );
        testingTemplateRunV1.setNotComparedCount( testingTemplateRun.getNotComparedCount() );
        testingTemplateRunV1.setUnfinishedCount( testingTemplateRun.getUnfinishedCount() );
        testingTemplateRunV1.setResultStatus( testingTemplateRun.getResultStatus() );
        testingTemplateRunV1.setExcelReportId( testingTemplateRun.getExcelReportId() );
        testingTemplateRunV1.setShouldBeSentByEmail( testingTemplateRun.isShouldBeSentByEmail() );
        testingTemplateRunV1.setSentByEmail( testingTemplateRun.isSentByEmail() );
        testingTemplateRunV1.setLastReportBuildDate( testingTemplateRun.getLastReportBuildDate() );
        testingTemplateRunV1.setResultNotificationDelay( testingTemplateRun.getResultNotificationDelay() );

        return testingTemplateRunV1;
    }

    @Override
    public List<TestingTemplateRunV1> testingTemplateRunListToTestingTemplateRunV1List(List<TestingTemplateRun> testingTemplateRunList) {
        // A null list maps to null, while an empty list maps to a new empty ArrayList.
        if ( testingTemplateRunList == null ) {
            return null;
        }

        // The list is presized to the input size, and output order follows input order: for
        // example, three runs give three DTOs in the same positions.
        List<TestingTemplateRunV1> list = new ArrayList<>( testingTemplateRunList.size() );
        for ( TestingTemplateRun testingTemplateRun : testingTemplateRunList ) {
            list.add( testingTemplateRunToTestingTemplateRunV1( testingTemplateRun ) );
        }

        return list;
    }
}
