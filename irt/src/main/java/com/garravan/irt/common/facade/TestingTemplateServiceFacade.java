/*
 * Declares running, creating, updating, searching and deleting testing templates, plus attaching
 * test cases to and detaching them from a group.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.request.CreateOrUpdateTestingTemplateRequest;
import com.garravan.irt.common.dto.request.RunTestingTemplatesRequest;
import com.garravan.irt.common.dto.response.GetTestSuitesByFilterResponse;
import com.garravan.irt.common.facade.dto.TemplateRunningResult;
import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

public interface TestingTemplateServiceFacade {

    /**
     * The boolean selects whether a CPI endpoint is constructed for the run; the outcome comes
     * back as a TemplateRunningResult.
     */
    TemplateRunningResult runTestingTemplates(RunTestingTemplatesRequest runTestingTemplatesRequest,
                                              String organizationId,
                                              boolean isConstructCpiEndpoint);

    /**
     * Deletes several templates in one call within one organization.
     */
    void deleteTestingTemplates(List<String> testingTemplateIds, String organizationId);

    /**
     * Attach and detach take the same arguments, a group id, test case ids and a name, so they
     * mirror each other.
     */
    void attachTestCases(String groupId, List<String> testCaseIds, String name);

    void detachTestCases(String groupId, List<String> testCaseIds, String name);

    /**
     * The template name is passed separately from the request object.
     */
    TestingTemplate createTestingTemplate(
            CreateOrUpdateTestingTemplateRequest createOrUpdateTestingTemplateRequest,
            String templateName,
            String organizationId
    );

    List<TestingTemplate> searchTestingTemplates(TestingTemplateSearchCriteria searchCriteria);

    GetTestSuitesByFilterResponse getTestSuitesByFilter(TestSuiteFilter testSuiteFilter);

    /**
     * Takes only an organization id, so the templates to run are not chosen by the caller.
     */
    void runTestingTemplatesBySystemUser(String organizationId);

    void updateTestingTemplate(CreateOrUpdateTestingTemplateRequest request, String organizationId);
}
