package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TestCase;

/**
 * Declares one fetch of a TestCase by id within an organization, with a copyOwnerUser flag.
 */
public interface TestCaseServiceFacade {

    TestCase getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean copyOwnerUser);
}
