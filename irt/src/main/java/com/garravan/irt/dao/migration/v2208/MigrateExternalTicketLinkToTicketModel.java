/*
 * Copies the externalTicketLink value from each ticket's JSON additional data into the ticket's
 * own external ticket link field. processForOrganization loads the organization's tickets through
 * a filter built from the organization id, parses each ticket's additional data with org.json, and
 * updates only tickets whose JSON has that key. The additional data itself is left unchanged.
 */
package com.garravan.irt.dao.migration.v2208;

import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * This migration add value to the "external_ticket_link" column
 * from the `additional_data` column
 */
@Service
public class MigrateExternalTicketLinkToTicketModel extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(MigrateExternalTicketLinkToTicketModel.class);

    private static final String PROPERTY_NAME = "externalTicketLinkIsMigrated";

    private final TicketDao ticketDao;

    public MigrateExternalTicketLinkToTicketModel(
            PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TicketDao ticketDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.ticketDao = ticketDao;
    }

    @Override
    protected String getMigrationName() {
        return "MigrateExternalTicketLinkToTicketModel";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TicketFilter ticketFilter = TicketFilter.builder(organizationId).build();
        GetTicketsByFilterResponse getTicketsByFilterResponse = ticketDao.selectByFilter(ticketFilter, false, batchMode);
        List<Ticket> tickets = getTicketsByFilterResponse.getTickets();
        for (Ticket ticket : tickets) {
            // Blank or null additional data becomes an empty JSON object because the JSONObject
            // constructor throws on empty text. Such tickets then lack the key and are skipped.
            String additionalData = StringUtils.defaultIfBlank(ticket.getAdditionalData(), "{}");
            JSONObject jsonObject = new JSONObject(additionalData);
            if (jsonObject.has("externalTicketLink")) {
                // The cast expects a JSON string. A number or JSON null under this key would raise
                // ClassCastException and end processing of the remaining tickets.
                String externalTicketLink = (String) jsonObject.get("externalTicketLink");
                ticket.setExternalTicketLink(externalTicketLink);
                // Only tickets that have the key are written, so the others keep whatever external
                // ticket link they already had.
                ticketDao.update(ticket, batchMode);
            }
        }
        // Logged once per organization with a fixed text, whatever number of tickets were actually
        // updated.
        log.info("Field `external_ticket_link` has been migrated from `additional_data` to separate column in `ticket` table.");
    }
}
