/*
 * Declares four publishers of organization progress events: ticket created, transport created,
 * transport imported, and migration report. The last one needs only an organization id.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;

public interface OrganizationProgressNotifierFacade {

    void publishTicketCreatedOrganizationProgressEvent(Ticket ticket, boolean initializeTagAndRelatedObjects);

    void publishTransportCreatedOrganizationProgressEvent(Transport transport, boolean copyOwnerUser);

    void publishTransportImportedOrganizationProgressEvent(Transport transport, boolean copyOwnerUser);

    void publishMigrationReportOrganizationProgressEvent(String organizationId);
}
