/*
 * Builds, creates, activates, reverts and validates one integration-directory change list for each
 * transport run. initChangeListHolder works out a name and description from the transport's
 * tickets and rollback flag and puts them in an empty ChangeListHolder.
 * createChangeListAndMakeItDefaultForAgentUserIfNeeds then creates the list on the target agent
 * and records its ID in that holder. activateChangeList, revertChangeList and validateChangelist
 * all read the same holder and skip their work when it reports no change list. The work is split
 * between two clients: ChangeListClient for create, activate, revert, validate and object lookup,
 * and ChangeListMgmtBeanClient for default marking, property updates and open-list searches.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportedProObject;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ChangeListDataWithObjects;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.sap.aii.ib.core.clmgmt.ChangeListData;
import com.sap.aii.ib.core.clmgmt.ChangelistProperties;
import com.sap.guid.GUIDFormatException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.RegistryType.INTEGRATION_DIRECTORY;
import static com.sap.guid.GUID.parseGUID;
import static java.lang.String.format;
import static java.util.stream.Collectors.joining;

@ConditionalOnBean({TransportServiceBeanClient.class, ChangeListMgmtBeanClient.class})
@Service
@Slf4j
@AllArgsConstructor
public class ChangeListManager {

    // FastDateFormat is thread-safe, so this one static instance can be shared across concurrent
    // transports. getInstance with only a pattern uses the JVM's default time zone and locale, and
    // the trailing Z prints a numeric offset such as +0100.
    private static final FastDateFormat CHANGELIST_INFO_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ssZ");

    // Name templates take the transport type, then the transport ID, then optionally the ticket ID
    // and the external ticket ID. For an import of transport T1 with one ticket K7 and no external
    // ID, the result is the bracketed prefix followed by "Import of T1 (K7)".
    private static final String CHANGELIST_NAME_TEMPLATE_FOR_TRANSPORT_RELATED_TO_MULTIPLE_TICKETS = "[Nexlane] %s of %s";
    private static final String CHANGELIST_NAME_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITHOUT_EXTERNAL_ID = "[Nexlane] %s of %s (%s)";
    private static final String CHANGELIST_NAME_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITH_EXTERNAL_ID = "[Nexlane] %s of %s (%s, external ticket: %s)";
    // The description placeholders run in this order: creation time, transport type, transport ID,
    // then the optional ticket ID and external ID, then user name and user technical ID.
    // buildChangelistDescription passes its arguments in exactly that order, so changing a
    // template means changing the matching format call too.
    private static final String CHANGELIST_DESCRIPTION_TEMPLATE_FOR_TRANSPORT_RELATED_TO_MULTIPLE_TICKETS = "Changelist was created at %s during %s of %s by %s (%s)";
    private static final String CHANGELIST_DESCRIPTION_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITHOUT_EXTERNAL_ID = "Changelist was created at %s during %s of %s for ticket %s by %s (%s)";
    private static final String CHANGELIST_DESCRIPTION_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITH_EXTERNAL_ID = "Changelist was created at %s during %s of %s for ticket %s (external id: %s) by %s (%s)";

    private final ChangeListClient changeListClient;
    private final ChangeListMgmtBeanClient changeListMgmtBeanClient;

    // Does nothing if the holder already has a change list, so calling it repeatedly during one
    // process creates at most one list per holder. Otherwise it creates the list on the target
    // agent using the holder's prepared name and description, then marks it as the agent user's
    // default.
    public void createChangeListAndMakeItDefaultForAgentUserIfNeeds(
        ChangeListHolder changeListHolder,
        Agent targetAgent
    ) throws DirectoryOperationException {
        if (changeListHolder.hasChangelist()) {
            return;
        }
        ChangeListID changeListID = changeListClient.create(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent),
            changeListHolder.getChangeListName(),
            changeListHolder.getChangelistDescription()
        );
        // The ID is stored before the default-marking step, so the holder still names the created
        // list even if that step throws.
        changeListHolder.setChangeListID(changeListID);

        try {
            // parseGUID turns the ID string into a GUID. A malformed ID, like any failure in the
            // bean call, is caught below and rethrown as a DirectoryOperationException that keeps
            // the original message.
            changeListMgmtBeanClient.makeChangelistDefaultForAgentUser(parseGUID(changeListID.getChangeListID()), INTEGRATION_DIRECTORY, targetAgent);
        } catch (Exception ex) {
            throw new DirectoryOperationException("Couldn't mark changelist as default for current user: " + ex.getMessage(), ex);
        }
    }

    // Both the name and the description are built here, at the start of the process. The timestamp
    // inside the description is therefore the time this holder is built, not the time the list is
    // later created on the server.
    public ChangeListHolder initChangeListHolder(StartTransportProcessRequest startTransportProcessRequest) {
        Transport transport = startTransportProcessRequest.getTransport();

        return ChangeListHolder.create(
            buildChangelistName(transport, startTransportProcessRequest.isRollback()),
            buildChangelistDescription(
                transport,
                startTransportProcessRequest.getCreatorUserTechnicalId(),
                startTransportProcessRequest.getCreatorUserName(),
                startTransportProcessRequest.isRollback()
            )
        );
    }

    // Chooses a template by ticket count and by whether there is an external ID, with the type
    // word capitalised because it starts the name. Example: a rollback of T1 with two tickets
    // gives "Rollback of T1"; an import of T1 with the single ticket K7 and external ID E9 gives
    // "Import of T1 (K7, external ticket: E9)".
    public String buildChangelistName(Transport transport, boolean isRollback) {
        String transportType = isRollback ? "Rollback" : "Import";

        if (transport.getTickets().size() > 1) {
            // it means that the transport contains transport objects related to multiple tickets
            return format(CHANGELIST_NAME_TEMPLATE_FOR_TRANSPORT_RELATED_TO_MULTIPLE_TICKETS,
                transportType,
                transport.getTechnicalTransportId()
            );
        }
        // This line is reached only when there are at most one ticket. With an empty ticket list,
        // get(0) throws IndexOutOfBoundsException, so a transport needs at least one ticket.
        Ticket ticketRelatedToTransport = transport.getTickets().get(0);
        if (ticketRelatedToTransport.getExternalTicketId() != null) {
            return format(CHANGELIST_NAME_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITH_EXTERNAL_ID,
                transportType,
                transport.getTechnicalTransportId(),
                ticketRelatedToTransport.getTechnicalTicketId(),
                ticketRelatedToTransport.getExternalTicketId()
            );
        } else {
            return format(CHANGELIST_NAME_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITHOUT_EXTERNAL_ID,
                transportType,
                transport.getTechnicalTransportId(),
                ticketRelatedToTransport.getTechnicalTicketId()
            );
        }
    }

    // Uses the same three-way choice as buildChangelistName, but writes the type in lower case
    // because it falls mid-sentence. The user name is printed first, with the technical ID in
    // parentheses after it.
    public String buildChangelistDescription(
        Transport transport,
        String currentUserTechnicalId,
        String currentUserName,
        boolean isRollback
    ) {
        String transportType = isRollback ? "rollback" : "import";
        // The current time is formatted at each call, so two calls can produce different
        // descriptions for the same transport.
        String creationDate = CHANGELIST_INFO_DATE_FORMAT.format(new Date());

        if (transport.getTickets().size() > 1) {
            // it means that the transport contains transport objects related to multiple tickets
            return format(CHANGELIST_DESCRIPTION_TEMPLATE_FOR_TRANSPORT_RELATED_TO_MULTIPLE_TICKETS,
                creationDate,
                transportType,
                transport.getTechnicalTransportId(),
                currentUserName,
                currentUserTechnicalId
            );
        }
        Ticket ticketRelatedToTransport = transport.getTickets().get(0);
        if (ticketRelatedToTransport.getExternalTicketId() != null) {
            return format(CHANGELIST_DESCRIPTION_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITH_EXTERNAL_ID,
                creationDate,
                transportType,
                transport.getTechnicalTransportId(),
                ticketRelatedToTransport.getTechnicalTicketId(),
                ticketRelatedToTransport.getExternalTicketId(),
                currentUserName,
                currentUserTechnicalId
            );
        } else {
            return format(CHANGELIST_DESCRIPTION_TEMPLATE_FOR_TRANSPORT_RELATED_TO_SINGLE_TICKET_WITHOUT_EXTERNAL_ID,
                creationDate,
                transportType,
                transport.getTechnicalTransportId(),
                ticketRelatedToTransport.getTechnicalTicketId(),
                currentUserName,
                currentUserTechnicalId
            );
        }
    }

    // When the object name was mapped, the search uses targetTrackedObjectName and ignores
    // externalObjectId. It unwraps the Optional to its ChangeListData and returns null when
    // nothing is found. Otherwise it searches by externalObjectId and returns the client's result
    // unchanged.
    public ChangeListData findOpenChangelistWithAnObject(
        Agent targetAgent,
        String targetTrackedObjectName,
        String externalObjectId,
        String swcId,
        RegistryType registryType,
        boolean trackedObjectNameHasBeenMapped
    ) {
        if (trackedObjectNameHasBeenMapped) {
            return changeListMgmtBeanClient.findOpenChangelistWithObjectByObjectName(
                targetTrackedObjectName,
                swcId,
                registryType,
                targetAgent
            ).map(ChangeListDataWithObjects::getChangeListData).orElse(null);
        } else {
            return changeListMgmtBeanClient.findOpenChangelistWithObjectByObjectId(
                externalObjectId,
                swcId,
                registryType,
                targetAgent
            );
        }
    }

    // Returns true only after a successful activation. It returns false both when no list exists
    // and when the list is empty, in which case the list is reverted instead. Each progress
    // message is followed by syncResult, so the recorded result is current before the next remote
    // call.
    public boolean activateChangeList(TransportProcess transportProcess, Agent targetAgent) throws DirectoryOperationException, GUIDFormatException {
        ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();

        if (!changeListHolder.hasChangelist()) {
            transportProcess.logProgress("Changelist wasn't created, activation step is skipped");
            transportProcess.syncResult();
            return false;
        }

        ChangeListID changeListID = changeListHolder.getChangeListID();
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);
        // The object list is read back from the directory, so it shows what the change list
        // actually holds at this moment.
        List<TransportedProObject> objectsInChangelist = getObjectsInChangelist(connectionProperties, changeListID.getChangeListID());

        // Rather than activating an empty change list, this reverts it, logs progress and returns
        // false.
        if (objectsInChangelist.isEmpty()) {
            transportProcess.logProgress(format("Changelist %s doesn't have any objects, activation step is skipped. Changelist will be reverted.", changeListID.getName()));

            changeListClient.revert(connectionProperties, changeListID);
            transportProcess.logProgress(format("Changelist %s is reverted.", changeListID.getName()));
            transportProcess.syncResult();
            return false;
        }

        // The start time is taken before the rename below, so the reported duration includes both
        // the property update and the activation.
        long startTime = System.currentTimeMillis();
        // The log shows one header line with the list's ID, name and object count, then one
        // tab-indented line per object giving its type title and name, in the order
        // getObjectsInChangelist returns them.
        transportProcess.logProgress(
            format(
                "Activating changelist %s (%s) with %d objects:\n\t%s",
                changeListID.getChangeListID(), changeListID.getName(), objectsInChangelist.size(),
                objectsInChangelist.stream()
                    .map(transportedProObject -> format(
                        "%s %s",
                        transportedProObject.getObjectType().getTitle(), transportedProObject.getObjectName()
                    ))
                    .collect(joining("\n\t"))
            )
        );
        transportProcess.syncResult();

        // The new name is written on the server first and then copied into changeListID. The
        // activate call and the later log lines therefore carry the suffixed name, for example "X"
        // becomes "X, activated at <timestamp>".
        changeListID.setName(updateNameOfChangelistWithActivationDate(targetAgent, changeListID));
        changeListClient.activate(connectionProperties, changeListID);
        transportProcess.logProgress(
            format("Changelist %s (%s) is activated in %d ms", changeListID.getChangeListID(), changeListID.getName(), System.currentTimeMillis() - startTime)
        );
        transportProcess.syncResult();
        log.debug("Changelist was activated. Id = {}, name = {}", changeListID.getChangeListID(), changeListID.getName());
        return true;
    }

    // Does nothing without a change list. A DirectoryOperationException is turned into a message
    // by ExceptionHandler, with context naming the list ID, then logged and rethrown as an
    // ApplicationException that wraps the original.
    public void revertChangeList(ChangeListHolder changeListHolder, ConnectionProperties connectionProperties) {
        if (!changeListHolder.hasChangelist()) {
            return;
        }
        ChangeListID changeListID = changeListHolder.getChangeListID();
        try {
            changeListClient.revert(connectionProperties, changeListID);
            log.debug("Changelist was reverted. Id = {}, name = {}", changeListID.getChangeListID(), changeListID.getName());
        } catch (DirectoryOperationException directoryOperationException) {
            String message = ExceptionHandler.handleDirectoryOperationException(
                directoryOperationException,
                format("Error occurred while reverting changelist %s", changeListID.getChangeListID())
            );
            log.error(message);
            throw new ApplicationException(message, directoryOperationException);
        }
    }

    // Like revertChangeList, this skips when there is no list and rethrows directory failures as
    // ApplicationException. The only context passed to ExceptionHandler is the literal argument
    // shown.
    public void validateChangelist(ChangeListHolder changeListHolder, ConnectionProperties connectionProperties) {
        if (!changeListHolder.hasChangelist()) {
            return;
        }
        try {
            changeListClient.validateChangelist(
                connectionProperties,
                changeListHolder.getChangeListID().getChangeListID()
            );
        } catch (DirectoryOperationException directoryOperationException) {
            String message = ExceptionHandler.handleDirectoryOperationException(directoryOperationException, "");
            log.error(message);
            throw new ApplicationException(message, directoryOperationException);
        }
    }

    // Sends a properties object that sets the name to the current name plus ", activated at" and
    // the current time. The short description comes from the ID's single description via
    // IntegrationDirectoryUtils. The new name is returned so the caller can store it. A malformed
    // ID makes parseGUID throw GUIDFormatException.
    private String updateNameOfChangelistWithActivationDate(Agent targetAgent, ChangeListID changeListID) throws GUIDFormatException {
        ChangelistProperties changelistProperties = new ChangelistProperties();
        changelistProperties.setName(
            format(
                "%s, activated at %s",
                changeListID.getName(),
                CHANGELIST_INFO_DATE_FORMAT.format(new Date())
            )
        );
        changelistProperties.setShortDescr(
            IntegrationDirectoryUtils.convertProDirectoryObjectDescriptionToString(
                Collections.singletonList(changeListID.getDescription())
            )
        );

        changeListMgmtBeanClient.updateChangeListProperties(
            parseGUID(changeListID.getChangeListID()),
            INTEGRATION_DIRECTORY,
            targetAgent,
            changelistProperties
        );
        return changelistProperties.getName();
    }

    // Flattens the nine identifier lists returned by the directory into one list, in a fixed
    // order: parties, components, systems, channels, integrated configurations, sender agreements,
    // receiver agreements, receiver determinations and scenarios. The result is empty only when
    // all nine lists are empty.
    private List<TransportedProObject> getObjectsInChangelist(ConnectionProperties connectionProperties, String changeListId) throws DirectoryOperationException {
        ChangeListGetObjectIdentifiersOut objectIdentifiers = changeListClient.getObjectIdentifiers(connectionProperties, changeListId);

        List<TransportedProObject> objectsInChangelist = new ArrayList<>();

        objectIdentifiers.getPartyID().stream()
            .map(TransportedProObject::createForParty)
            .forEach(objectsInChangelist::add);

        objectIdentifiers.getBusinessComponentID().stream()
            .map(TransportedProObject::createForBusinessComponent)
            .forEach(objectsInChangelist::add);

        objectIdentifiers.getBusinessSystemID().stream()
            .map(TransportedProObject::createForBusinessSystem)
            .forEach(objectsInChangelist::add);

        objectIdentifiers.getCommunicationChannelID().stream()
            .map(TransportedProObject::createForCommunicationChannel)
            .forEach(objectsInChangelist::add);

        objectIdentifiers.getIntegratedConfigurationID().stream()
            .map(TransportedProObject::createForIntegratedConfiguration)
            .forEach(objectsInChangelist::add);

        objectIdentifiers.getSenderAgreementID().stream()
            .map(TransportedProObject::createForSenderAgreement)
            .forEach(objectsInChangelist::add);

        objectIdentifiers.getReceiverAgreementID().stream()
            .map(TransportedProObject::createForReceiverAgreement)
            .forEach(objectsInChangelist::add);

        // Receiver determinations have a factory of their own on TransportedProObject, so they are
        // counted and listed like the other eight types.
        objectIdentifiers.getReceiverDeterminationID().stream()
            .map(TransportedProObject::createForReceiverDetermination)
            .forEach(objectsInChangelist::add);

        objectIdentifiers.getConfigurationScenarioID().stream()
            .map(TransportedProObject::createForConfigurationScenario)
            .forEach(objectsInChangelist::add);

        return objectsInChangelist;
    }

}
