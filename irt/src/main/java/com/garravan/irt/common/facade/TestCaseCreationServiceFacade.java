package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.List;

/**
 * Declares creating a list of TestCase objects from an Alert and a Ticket within one organization.
 */
public interface TestCaseCreationServiceFacade {

    List<TestCase> createFromAlert(Alert alert, Ticket ticket, String organizationId);
}
