/*
 * Compares an old and a new communication party and returns the change-log entries for them. A
 * missing side becomes one creation or deletion entry. Otherwise name, description and the
 * additional identifier collection are compared in turn, each adding to one shared list. A builder
 * assembles the scope and the two parties, and any exception is caught and logged as an error
 * entry after the entries already made.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.CommunicationPartyAdditionalIdentifier;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the two party versions, either of which may be null.
 */
public class CommunicationPartyComparator extends PiObjectComparator {

    private final CommunicationParty oldCommunicationParty;
    private final CommunicationParty newCommunicationParty;

    public CommunicationPartyComparator(ChangeScope changeScope,
                                        CommunicationParty oldCommunicationParty,
                                        CommunicationParty newCommunicationParty) {
        super(changeScope);
        this.oldCommunicationParty = oldCommunicationParty;
        this.newCommunicationParty = newCommunicationParty;
    }

    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        try {
            // Neither party exists, so an empty list is returned without the final not-changed
            // check.
            if (oldCommunicationParty == null && newCommunicationParty == null) {
                return changeLog;
            }

            // Only the old party is missing, so one creation entry with the new party's ID is
            // logged and no fields are compared.
            if (oldCommunicationParty == null) {
                logObjectCreation(changeLog, TrackedObjectType.PARTY, newCommunicationParty.getIdAsString());
                return changeLog;
            }
            // If only the new party is null, the party is deleted and a deletion entry is logged.
            if (newCommunicationParty == null) {
                logObjectDeletion(changeLog, TrackedObjectType.PARTY, oldCommunicationParty.getIdAsString());
                return changeLog;
            }
            logChangesOfName(changeLog, oldCommunicationParty, newCommunicationParty);
            logChangesOfDescription(changeLog, oldCommunicationParty::getDescription, newCommunicationParty::getDescription);
            // Identifiers are keyed by the inherited getPartyAdditionalIdentifierKey, and their
            // values are compared through getValue.
            logChangesOfCollections(changeLog,
                    "Additional identifier",
                    oldCommunicationParty.getAdditionalIdentifier(),
                    newCommunicationParty.getAdditionalIdentifier(),
                    this::getPartyAdditionalIdentifierKey,
                    CommunicationPartyAdditionalIdentifier::getValue
            );
            // Runs last so that it sees every entry added above.
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            // Any exception becomes an error entry that follows whatever was logged before it.
            logErrorOccurredDuringComparison(changeLog, ex);
        }
        return changeLog;
    }

    public static CommunicationPartyComparatorBuilder builder() {
        return new CommunicationPartyComparatorBuilder();
    }

    public static class CommunicationPartyComparatorBuilder {

        private ChangeScope changeScope;
        private CommunicationParty oldCommunicationParty;
        private CommunicationParty newCommunicationParty;

        /**
         * The constructor is package-private, so callers outside the package use builder().
         */
        CommunicationPartyComparatorBuilder() {
        }

        public CommunicationPartyComparatorBuilder changeScope(final ChangeScope changeScope) {
            this.changeScope = changeScope;
            return this;
        }

        public CommunicationPartyComparatorBuilder oldCommunicationParty(final CommunicationParty oldCommunicationParty) {
            this.oldCommunicationParty = oldCommunicationParty;
            return this;
        }

        public CommunicationPartyComparatorBuilder newCommunicationParty(final CommunicationParty newCommunicationParty) {
            this.newCommunicationParty = newCommunicationParty;
            return this;
        }

        /**
         * Unset fields are passed as null; with both parties null, the comparator returns an empty
         * list.
         */
        public CommunicationPartyComparator build() {
            return new CommunicationPartyComparator(this.changeScope, this.oldCommunicationParty, this.newCommunicationParty);
        }

        @Override
        public String toString() {
            return "CommunicationPartyComparator.CommunicationPartyComparatorBuilder(changeScope=" + this.changeScope
                    + ", oldCommunicationParty=" + this.oldCommunicationParty + ", newCommunicationParty=" + this.newCommunicationParty
                    + ")";
        }
    }
}
