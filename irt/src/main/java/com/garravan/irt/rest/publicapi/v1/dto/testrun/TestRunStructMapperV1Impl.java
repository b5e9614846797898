/*
 * Copies a domain TestRun into a TestRunV1 field by field, passing each getter result to the
 * matching setter. A list is mapped by calling the single-object method on each element in order.
 * Null input gives null output at both levels.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.model.TestRun;

import java.util.ArrayList;
import java.util.List;

public class TestRunStructMapperV1Impl implements TestRunStructMapperV1 {

    @Override
    public TestRunV1 testRunToTestRunV1(TestRun testRun) {
        // A null run maps to null rather than to an empty TestRunV1.
        if ( testRun == null ) {
            return null;
        }

        // All nineteen properties are passed straight from getter to setter, so a field added to
        // both classes needs its own line here to be carried across.
        TestRunV1 testRunV1 = new TestRunV1();

        testRunV1.setId( testRun.getId() );
        testRunV1.setTestCaseId( testRun.getTestCaseId() );
        testRunV1.setTestObjectId( testRun.getTestObjectId() );
        testRunV1.setTestingTemplateRunId( testRun.getTestingTemplateRunId() );
        testRunV1.setRunDate( testRun.getRunDate() );
        testRunV1.setRunBy( testRun.getRunBy() );
        testRunV1.setDuration( testRun.getDuration() );
        testRunV1.setStatus( testRun.getStatus() );
        testRunV1.setExcelReportId( testRun.getExcelReportId() );
        testRunV1.setLastReportBuildDate( testRun.getLastReportBuildDate() );
        testRunV1.setTestCaseType( testRun.getTestCaseType() );
        testRunV1.setMessage( testRun.getMessage() );
        testRunV1.setPartner( testRun.getPartner() );
        testRunV1.setTotalTestedMessagesCount( testRun.getTotalTestedMessagesCount() );
        testRunV1.setSuccessfulMessagesCount( testRun.getSuccessfulMessagesCount() );
        testRunV1.setFailedMessagesCount( testRun.getFailedMessagesCount() );
        testRunV1.setNotReceivedMessagesCount( testRun.getNotReceivedMessagesCount() );
        testRunV1.setUnexpectedMessagesCount( testRun.getUnexpectedMessagesCount() );
        testRunV1.setNotComparedMessagesCount( testRun.getNotComparedMessagesCount() );

        return testRunV1;
    }

    @Override
    public List<TestRunV1> testRunListToTestRunV1List(List<TestRun> testRunList) {
        // A null list gives null, not an empty list; an empty list gives a new empty list.
        if ( testRunList == null ) {
            return null;
        }

        // The list is sized to the input so it never resizes; order is kept, and a null element
        // becomes a null entry via testRunToTestRunV1.
        List<TestRunV1> list = new ArrayList<TestRunV1>( testRunList.size() );
        for ( TestRun testRun : testRunList ) {
            list.add( testRunToTestRunV1( testRun ) );
        }

        return list;
    }
}
