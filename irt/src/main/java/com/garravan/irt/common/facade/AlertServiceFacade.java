/*
 * Declares two ways to fetch Alert lists within an organization, by search criteria or by ticket
 * id, each with a copyAgent flag.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.List;

public interface AlertServiceFacade {

    List<Alert> searchAlerts(AlertSearchCriteria searchCriteria, String organizationId, boolean copyAgent);

    List<Alert> getByTicketId(String ticketId, String organizationId, boolean copyAgent);
}
