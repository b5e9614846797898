/*
 * Runs, deletes and creates testing templates, and attaches test cases to or detaches them from a
 * template. Every method is scoped by organization id.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.request.CreateOrUpdateTestingTemplateRequest;
import com.garravan.irt.common.dto.request.RunTestingTemplatesRequest;
import com.garravan.irt.common.facade.dto.TemplateRunningResult;
import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

public interface TestingTemplateServiceFacade {

    /**
     * Runs the templates described by the request and returns a TemplateRunningResult.
     * copyOwnerUser is forwarded to the implementation.
     */
    TemplateRunningResult runTestingTemplates(
        RunTestingTemplatesRequest runTestingTemplatesRequest,
        String organizationId,
        boolean copyOwnerUser
    );

    void deleteTestingTemplates(List<String> templateIdsToDelete, String organizationId);

    /**
     * attachTestCases and detachTestCases take the same arguments: one template id and a list of
     * test case ids.
     */
    void attachTestCases(String templateIdToAttach, List<String> testCaseIds, String organizationId);

    void detachTestCases(String templateIdToDetach, List<String> testCaseIds, String organizationId);

    TestingTemplate createTestingTemplate(
        CreateOrUpdateTestingTemplateRequest createOrUpdateTestingTemplateRequest,
        String organizationId
    );
}
