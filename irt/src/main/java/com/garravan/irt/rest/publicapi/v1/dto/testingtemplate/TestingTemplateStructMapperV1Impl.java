/*
 * Implements the mapper by copying each property from TestingTemplate onto a new
 * TestingTemplateV1, with the list method reusing the single-object method per element. Null input
 * gives null output at both levels.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.ArrayList;
import java.util.List;

public class TestingTemplateStructMapperV1Impl implements TestingTemplateStructMapperV1 {

    @Override
    public TestingTemplateV1 testingTemplateToTestingTemplateV1(TestingTemplate testingSchedule) {
        if ( testingSchedule == null ) {
            return null;
        }

        TestingTemplateV1 testingTemplateV1 = new TestingTemplateV1();

        // Rename declared on the interface: the model's countOfAllRecordings becomes
        // countOfRecordings in the API view.
        testingTemplateV1.setCountOfRecordings( testingSchedule.getCountOfAllRecordings() );
        testingTemplateV1.setId( testingSchedule.getId() );
        testingTemplateV1.setTitle( testingSchedule.getTitle() );
        testingTemplateV1.setCreationDate( testingSchedule.getCreationDate() );
        testingTemplateV1.setCreatedBy( testingSchedule.getCreatedBy() );
        // Boolean properties are read through is-getters on the model and written to the view's
        // set methods.
        testingTemplateV1.setScheduled( testingSchedule.isScheduled() );
        testingTemplateV1.setEmailNotification( testingSchedule.isEmailNotification() );
        testingTemplateV1.setUseDefaultTestSystems( testingSchedule.isUseDefaultTestSystems() );
        testingTemplateV1.setTotalRuns( testingSchedule.getTotalRuns() );
        testingTemplateV1.setTotalSuccessfulRuns( testingSchedule.getTotalSuccessfulRuns() );
        testingTemplateV1.setCountOfInboundMessages( testingSchedule.getCountOfInboundMessages() );
        testingTemplateV1.setLastRunStatus( testingSchedule.getLastRunStatus() );
        testingTemplateV1.setCountOfTestCases( testingSchedule.getCountOfTestCases() );

        return testingTemplateV1;
    }

    @Override
    public List<TestingTemplateV1> testingTemplateListToTestingTemplateV1List(List<TestingTemplate> modelObjectsList) {
        if ( modelObjectsList == null ) {
            return null;
        }

        // Pre-sized to the input size; order is kept, and a null element maps to a null entry, so
        // the output size always equals the input size.
        List<TestingTemplateV1> list = new ArrayList<TestingTemplateV1>( modelObjectsList.size() );
        for ( TestingTemplate testingTemplate : modelObjectsList ) {
            list.add( testingTemplateToTestingTemplateV1( testingTemplate ) );
        }

        return list;
    }
}
