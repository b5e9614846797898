/*
 * Request naming a ticket, plus a set of boolean switches that tune how objects tied to that
 * ticket are synchronized. Lombok generates the accessors and toString.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class SyncObjectsRelatedToTicketRequest {

    /**
     * Every switch below is a primitive boolean, so any flag the caller leaves unset arrives as
     * false rather than null.
     */
    private String ticketId;

    private boolean rebuildLinksForcefully;

    private boolean checkMetadataOfAllExistentObjects;

    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;

    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;

    private boolean skipSynchronizationOfProTransport;

    private boolean skipSynchronizationOfDataTypes;

    private boolean synchronizeUsedSapRepositoryObjects;

    private boolean synchronizeAllDependentSapObjectsRecursively;

    private boolean synchronizeTrackedObjectsForcibly;

    private boolean synchronizeOnlyIntegrationDirectoryObjects;
}
