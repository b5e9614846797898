/*
 * Compares an old and a new business component and returns a list of change-log entries. The list
 * is empty if both are absent, and holds a creation or deletion entry if only one side exists.
 * Otherwise it holds field-by-field entries for name, description, inbound and outbound interface
 * links, the third-party and business-process flags, assigned users and additional identifiers.
 * The logging helpers and the change scope come from PiObjectComparator. An exception thrown
 * during the comparison is caught and recorded through the base class instead of being thrown to
 * the caller.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.CommunicationComponentAdditionalIdentifier;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import lombok.Builder;

import java.util.ArrayList;
import java.util.List;

public class BusinessComponentComparator extends PiObjectComparator {

    private final BusinessComponent oldBusinessComponent;
    private final BusinessComponent newBusinessComponent;

    @Builder
    public BusinessComponentComparator(
        ChangeScope changeScope,
        BusinessComponent oldBusinessComponent,
        BusinessComponent newBusinessComponent
    ) {
        super(changeScope);
        this.oldBusinessComponent = oldBusinessComponent;
        this.newBusinessComponent = newBusinessComponent;
    }

    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {

        List<TransportChangeLogEntry> changeLog = new ArrayList<>();

        try {
            // With nothing to compare, the empty list is returned without the not-changed check.
            if (oldBusinessComponent == null && newBusinessComponent == null) {
                return changeLog;
            }

            // Only the new side exists, so the component is logged as created under its id string
            // and no field comparison runs.
            if (oldBusinessComponent == null) {
                logObjectCreation(changeLog, TrackedObjectType.COMPONENT, newBusinessComponent.getIdAsString());
                return changeLog;
            }

            // A missing new version means the component is removed; only a deletion entry is
            // written.
            if (newBusinessComponent == null) {
                logObjectDeletion(changeLog, TrackedObjectType.COMPONENT, oldBusinessComponent.getIdAsString());
                return changeLog;
            }

            logChangesOfName(changeLog, oldBusinessComponent, newBusinessComponent);
            logChangesOfDescription(changeLog, oldBusinessComponent::getDescription, newBusinessComponent::getDescription);
            logChangesOfObjectLinkCollections(
                changeLog,
                "Inbound interface",
                oldBusinessComponent.getInboundInterface(),
                newBusinessComponent.getInboundInterface()
            );
            logChangesOfObjectLinkCollections(
                changeLog,
                "Outbound interface",
                oldBusinessComponent.getOutboundInterface(),
                newBusinessComponent.getOutboundInterface()
            );
            // Each flag is turned into text with String::valueOf for the entry, for example true
            // becomes "true".
            logChangesOfOptionalObject(
                changeLog,
                "Is third party",
                oldBusinessComponent.isIsThirdParty(),
                newBusinessComponent.isIsThirdParty(),
                String::valueOf
            );
            logChangesOfOptionalObject(
                changeLog,
                "Is business process",
                oldBusinessComponent.isIsBusinessProcess(),
                newBusinessComponent.isIsBusinessProcess(),
                String::valueOf
            );
            logChangesOfObjectLinkCollections(
                changeLog,
                "Assigned user",
                oldBusinessComponent.getAssignedUser(),
                newBusinessComponent.getAssignedUser()
            );
            // The key extractor and getValue are handed to logChangesOfCollections. The first
            // function identifies each additional identifier and the second reads its value for
            // comparison.
            logChangesOfCollections(
                changeLog,
                "Additional identifier",
                oldBusinessComponent.getAdditionalIdentifier(),
                newBusinessComponent.getAdditionalIdentifier(),
                this::getComponentAdditionalIdentifierKey,
                CommunicationComponentAdditionalIdentifier::getValue
            );

            // Called last, after every field check, and only on the path where both versions
            // exist.
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            // Catches failures from any step, including those thrown by a component's getters, and
            // passes the list built so far to the error logger rather than throwing.
            logErrorOccurredDuringComparison(changeLog, ex);
        }

        return changeLog;
    }
}
