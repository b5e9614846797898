/*
 * Implements the test case mappings by copying fields one by one from TestCase into new API
 * objects. The plain form gets nine base fields, and the extended form gets the same nine plus
 * five count and last-run fields. The list method feeds each element through the extended
 * single-object method and builds a new list.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.TestCase;

import java.util.ArrayList;
import java.util.List;

public class TestCaseStructMapperV1Impl implements TestCaseStructMapperV1 {

    @Override
    public TestCaseV1 testCaseToTestCaseV1(TestCase testCase) {
        // A null test case maps to null, and the extended method below does the same.
        if ( testCase == null ) {
            return null;
        }

        TestCaseV1 testCaseV1 = new TestCaseV1();

        testCaseV1.setId( testCase.getId() );
        testCaseV1.setAgentObjectId( testCase.getAgentObjectId() );
        testCaseV1.setCreationDate( testCase.getCreationDate() );
        testCaseV1.setCreatedBy( testCase.getCreatedBy() );
        testCaseV1.setProcessingType( testCase.getProcessingType() );
        testCaseV1.setTitle( testCase.getTitle() );
        testCaseV1.setTestCaseType( testCase.getTestCaseType() );
        testCaseV1.setMessage( testCase.getMessage() );
        testCaseV1.setPartner( testCase.getPartner() );

        return testCaseV1;
    }

    @Override
    public TestCaseWithFilledAdditionalPropertiesV1 testCaseToTestCaseWithFilledAdditionalPropertiesV1(TestCase testCase) {
        if ( testCase == null ) {
            return null;
        }

        TestCaseWithFilledAdditionalPropertiesV1 testCaseWithFilledAdditionalPropertiesV1 = new TestCaseWithFilledAdditionalPropertiesV1();

        // The first nine setters mirror testCaseToTestCaseV1, so a field added to the base form
        // must be copied in both methods.
        testCaseWithFilledAdditionalPropertiesV1.setId( testCase.getId() );
        testCaseWithFilledAdditionalPropertiesV1.setAgentObjectId( testCase.getAgentObjectId() );
        testCaseWithFilledAdditionalPropertiesV1.setCreationDate( testCase.getCreationDate() );
        testCaseWithFilledAdditionalPropertiesV1.setCreatedBy( testCase.getCreatedBy() );
        testCaseWithFilledAdditionalPropertiesV1.setProcessingType( testCase.getProcessingType() );
        testCaseWithFilledAdditionalPropertiesV1.setTitle( testCase.getTitle() );
        testCaseWithFilledAdditionalPropertiesV1.setTestCaseType( testCase.getTestCaseType() );
        testCaseWithFilledAdditionalPropertiesV1.setMessage( testCase.getMessage() );
        testCaseWithFilledAdditionalPropertiesV1.setPartner( testCase.getPartner() );
        // These five fields exist only on the extended form and are the only difference from the
        // plain mapping.
        testCaseWithFilledAdditionalPropertiesV1.setReceivedInboundCount( testCase.getReceivedInboundCount() );
        testCaseWithFilledAdditionalPropertiesV1.setReceivedOutboundCount( testCase.getReceivedOutboundCount() );
        testCaseWithFilledAdditionalPropertiesV1.setTestRunsCount( testCase.getTestRunsCount() );
        testCaseWithFilledAdditionalPropertiesV1.setLastTestRunStatus( testCase.getLastTestRunStatus() );
        testCaseWithFilledAdditionalPropertiesV1.setLastTestRunDuration( testCase.getLastTestRunDuration() );

        return testCaseWithFilledAdditionalPropertiesV1;
    }

    @Override
    public List<TestCaseWithFilledAdditionalPropertiesV1> testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(List<TestCase> testCaseList) {
        // A null list gives null rather than an empty list, so callers must check for null.
        if ( testCaseList == null ) {
            return null;
        }

        // Sized to the input, so the output keeps the input order and has the same length.
        List<TestCaseWithFilledAdditionalPropertiesV1> list = new ArrayList<TestCaseWithFilledAdditionalPropertiesV1>( testCaseList.size() );
        for ( TestCase testCase : testCaseList ) {
            // A null element in the input becomes a null element in the output, because the
            // single-object method returns null for it.
            list.add( testCaseToTestCaseWithFilledAdditionalPropertiesV1( testCase ) );
        }

        return list;
    }
}
