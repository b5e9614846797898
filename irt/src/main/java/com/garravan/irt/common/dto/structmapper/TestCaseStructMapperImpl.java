/*
 * Builds TestCaseDto graphs from TestCase models by copying scalar fields and converting nested
 * objects with the sibling methods. The list method calls the single test case method for each
 * element. That method uses the integration object converter for the agent object and, through a
 * list helper, for the test objects; test suites go through their own converter. A null input at
 * any level gives null instead of an empty object or list. A null element inside a list gives a
 * null entry at the same position.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.response.TestCaseDto;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;

import java.util.ArrayList;
import java.util.List;

public class TestCaseStructMapperImpl implements TestCaseStructMapper {

    @Override
    public TestCaseDto.IntegrationObjectDto transformIntegrationObjectToIntegrationObjectDto(IntegrationObject integrationObject) {
        if ( integrationObject == null ) {
            return null;
        }

        TestCaseDto.IntegrationObjectDto integrationObjectDto = new TestCaseDto.IntegrationObjectDto();

        integrationObjectDto.setId( integrationObject.getId() );
        // Uses the entity title, as the interface's mapping expression requires, so a change there
        // must be matched here.
        integrationObjectDto.setTitle( integrationObject.getEntityTitle() );

        return integrationObjectDto;
    }

    @Override
    public TestCaseDto transformTestCaseToTestCaseDto(TestCase testCase) {
        if ( testCase == null ) {
            return null;
        }

        TestCaseDto testCaseDto = new TestCaseDto();

        testCaseDto.setId( testCase.getId() );
        testCaseDto.setAgentObjectId( testCase.getAgentObjectId() );
        testCaseDto.setCreationDate( testCase.getCreationDate() );
        testCaseDto.setCreatedBy( testCase.getCreatedBy() );
        testCaseDto.setProcessingType( testCase.getProcessingType() );
        testCaseDto.setTitle( testCase.getTitle() );
        testCaseDto.setTestCaseType( testCase.getTestCaseType() );
        testCaseDto.setHasConfidentialData( testCase.isHasConfidentialData() );
        testCaseDto.setAdditionalData( testCase.getAdditionalData() );
        testCaseDto.setReceivedInboundCount( testCase.getReceivedInboundCount() );
        testCaseDto.setReceivedOutboundCount( testCase.getReceivedOutboundCount() );
        testCaseDto.setTestRunsCount( testCase.getTestRunsCount() );
        testCaseDto.setLastTestRunStatus( testCase.getLastTestRunStatus() );
        testCaseDto.setLastTestRunDuration( testCase.getLastTestRunDuration() );
        // The agent object goes through the same converter as each test object, so both end up
        // with only id and title.
        testCaseDto.setAgentObject( transformIntegrationObjectToIntegrationObjectDto( testCase.getAgentObject() ) );
        // A null test object list on the TestCase gives a null list on the DTO, not an empty one.
        testCaseDto.setTestObjects( integrationObjectListToIntegrationObjectDtoList( testCase.getTestObjects() ) );
        // Test suites are TestingTemplate models on the source and are reduced to their id and
        // title.
        testCaseDto.setTestSuites( testingTemplateListToTestSuiteDtoList( testCase.getTestSuites() ) );

        return testCaseDto;
    }

    @Override
    public List<TestCaseDto> transformTestCaseListToTestCaseDtoList(List<TestCase> testCases) {
        if ( testCases == null ) {
            return null;
        }

        // Sized from the input so that, for example, 20 test cases fill the list without it
        // growing. The output keeps the input's order and length.
        List<TestCaseDto> list = new ArrayList<TestCaseDto>( testCases.size() );
        for ( TestCase testCase : testCases ) {
            // A null TestCase in the input becomes a null entry, because the single item mapping
            // returns null for it.
            list.add( transformTestCaseToTestCaseDto( testCase ) );
        }

        return list;
    }

    /**
     * Not declared on the interface and used only for the test objects of a TestCase; each element
     * goes through the public integration object converter.
     */
    protected List<TestCaseDto.IntegrationObjectDto> integrationObjectListToIntegrationObjectDtoList(List<IntegrationObject> list) {
        if ( list == null ) {
            return null;
        }

        List<TestCaseDto.IntegrationObjectDto> list1 = new ArrayList<TestCaseDto.IntegrationObjectDto>( list.size() );
        for ( IntegrationObject integrationObject : list ) {
            list1.add( transformIntegrationObjectToIntegrationObjectDto( integrationObject ) );
        }

        return list1;
    }

    /**
     * Only id and title are copied; every other TestingTemplate field is dropped from the DTO.
     */
    protected TestCaseDto.TestSuiteDto testingTemplateToTestSuiteDto(TestingTemplate testingTemplate) {
        if ( testingTemplate == null ) {
            return null;
        }

        TestCaseDto.TestSuiteDto testSuiteDto = new TestCaseDto.TestSuiteDto();

        testSuiteDto.setId( testingTemplate.getId() );
        testSuiteDto.setTitle( testingTemplate.getTitle() );

        return testSuiteDto;
    }

    /**
     * Same pattern as the integration object list helper: null gives null, and order and length
     * are kept, including null entries.
     */
    protected List<TestCaseDto.TestSuiteDto> testingTemplateListToTestSuiteDtoList(List<TestingTemplate> list) {
        if ( list == null ) {
            return null;
        }

        List<TestCaseDto.TestSuiteDto> list1 = new ArrayList<TestCaseDto.TestSuiteDto>( list.size() );
        for ( TestingTemplate testingTemplate : list ) {
            list1.add( testingTemplateToTestSuiteDto( testingTemplate ) );
        }

        return list1;
    }
}
