package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TestingTemplateRun;

public interface TestingTemplateRunServiceFacade {

    /**
     * Returns the last run of the given template.
     */
    TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId, boolean copyOwnerUser);
}
