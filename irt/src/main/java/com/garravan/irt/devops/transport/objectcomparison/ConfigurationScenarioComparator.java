/*
 * Compares an old and a new configuration scenario and returns change-log entries for their
 * differences. When one side is missing it logs a single creation or deletion entry. Otherwise it
 * compares name, description and the repository scenario, then thirteen collections of links to
 * other objects, from parties to interface determinations. Every helper adds to one shared list,
 * so entries follow the order of the calls, and a final check runs once all comparisons are done.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the two scenario versions, either of which may be null; which of them are present decides
 * between a creation entry, a deletion entry and a full comparison.
 */
public class ConfigurationScenarioComparator extends PiObjectComparator {

    private final ConfigurationScenario oldConfigurationScenario;
    private final ConfigurationScenario newConfigurationScenario;

    public ConfigurationScenarioComparator(ChangeScope changeScope,
                                           ConfigurationScenario oldConfigurationScenario,
                                           ConfigurationScenario newConfigurationScenario) {
        super(changeScope);
        this.oldConfigurationScenario = oldConfigurationScenario;
        this.newConfigurationScenario = newConfigurationScenario;
    }

    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {
        // A single list is shared by all the comparisons below, so an entry's position reflects
        // which call produced it.
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        try {
            // Neither scenario exists, so an empty list is returned without the not-changed check.
            if (oldConfigurationScenario == null && newConfigurationScenario == null) {
                return changeLog;
            }

            // Only the old scenario is missing, so one creation entry with the new scenario's ID
            // is logged and nothing else is compared.
            if (oldConfigurationScenario == null) {
                logObjectCreation(changeLog, TrackedObjectType.SCENARIO, newConfigurationScenario.getIdAsString());
                return changeLog;
            }
            // If only the new scenario is null, the scenario is deleted and a deletion entry is
            // logged.
            if (newConfigurationScenario == null) {
                logObjectDeletion(changeLog, TrackedObjectType.SCENARIO, oldConfigurationScenario.getIdAsString());
                return changeLog;
            }
            logChangesOfName(changeLog, oldConfigurationScenario, newConfigurationScenario);
            logChangesOfDescription(changeLog, oldConfigurationScenario::getDescription, newConfigurationScenario::getDescription);
            // The repository scenario is compared through the string form of its DesignObjectID,
            // using the optional-object helper.
            logChangesOfOptionalObject(changeLog,
                    "Repository scenario",
                    oldConfigurationScenario.getRepositoryScenario(),
                    newConfigurationScenario.getRepositoryScenario(),
                    DesignObjectID::toString
            );
            // Each link collection is compared under its own label, and that label string, such as
            // "Party", names the entries it produces in the log.
            logChangesOfObjectLinkCollections(changeLog,
                    "Party",
                    oldConfigurationScenario.getParty(),
                    newConfigurationScenario.getParty()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Process component",
                    oldConfigurationScenario.getProcessComponent(),
                    newConfigurationScenario.getProcessComponent()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Business system",
                    oldConfigurationScenario.getBusinessSystem(),
                    newConfigurationScenario.getBusinessSystem()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Business component",
                    oldConfigurationScenario.getBusinessComponent(),
                    newConfigurationScenario.getBusinessComponent()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Integration process",
                    oldConfigurationScenario.getIntegrationProcess(),
                    newConfigurationScenario.getIntegrationProcess()
            );
            // Communication channels are compared here only as links; this class does not look
            // into the channels' own contents.
            logChangesOfObjectLinkCollections(changeLog,
                    "Communication channel",
                    oldConfigurationScenario.getCommunicationChannel(),
                    newConfigurationScenario.getCommunicationChannel()
            );
            // Sender and receiver agreements are two separate collections, so a link that moves
            // from one to the other shows up under both labels.
            logChangesOfObjectLinkCollections(changeLog,
                    "Sender agreement",
                    oldConfigurationScenario.getSenderAgreement(),
                    newConfigurationScenario.getSenderAgreement()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Receiver agreement",
                    oldConfigurationScenario.getReceiverAgreement(),
                    newConfigurationScenario.getReceiverAgreement()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Direct connection",
                    oldConfigurationScenario.getDirectConnection(),
                    newConfigurationScenario.getDirectConnection()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Integrated configuration",
                    oldConfigurationScenario.getIntegratedConfiguration(),
                    newConfigurationScenario.getIntegratedConfiguration()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Receiver determination",
                    oldConfigurationScenario.getReceiverDetermination(),
                    newConfigurationScenario.getReceiverDetermination()
            );
            logChangesOfObjectLinkCollections(changeLog,
                    "Receiver rule",
                    oldConfigurationScenario.getReceiverRule(),
                    newConfigurationScenario.getReceiverRule()
            );
            // This is the last link collection; any further comparison belongs before the
            // not-changed check below so that the check sees its entries.
            logChangesOfObjectLinkCollections(changeLog,
                    "Interface determination",
                    oldConfigurationScenario.getInterfaceDetermination(),
                    newConfigurationScenario.getInterfaceDetermination()
            );
            // Runs after all thirteen link comparisons so that it sees every entry they added.
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            // An exception in any comparison stops the rest of them; entries logged so far stay,
            // followed by the error entry.
            logErrorOccurredDuringComparison(changeLog, ex);
        }
        return changeLog;
    }

    public static ConfigurationScenarioComparatorBuilder builder() {
        return new ConfigurationScenarioComparatorBuilder();
    }

    public static class ConfigurationScenarioComparatorBuilder {

        private ChangeScope changeScope;
        private ConfigurationScenario oldConfigurationScenario;
        private ConfigurationScenario newConfigurationScenario;

        /**
         * The constructor is package-private, so callers outside the package use builder().
         */
        ConfigurationScenarioComparatorBuilder() {
        }

        public ConfigurationScenarioComparatorBuilder changeScope(final ChangeScope changeScope) {
            this.changeScope = changeScope;
            return this;
        }

        public ConfigurationScenarioComparatorBuilder oldConfigurationScenario(final ConfigurationScenario oldConfigurationScenario) {
            this.oldConfigurationScenario = oldConfigurationScenario;
            return this;
        }

        public ConfigurationScenarioComparatorBuilder newConfigurationScenario(final ConfigurationScenario newConfigurationScenario) {
            this.newConfigurationScenario = newConfigurationScenario;
            return this;
        }

        /**
         * Unset fields are passed as null; with both scenarios null, compareAndLogChanges returns
         * an empty list.
         */
        public ConfigurationScenarioComparator build() {
            return new ConfigurationScenarioComparator(this.changeScope, this.oldConfigurationScenario, this.newConfigurationScenario);
        }

        @Override
        public String toString() {
            // The text includes the scope and the toString of both scenarios.
            return "ConfigurationScenarioComparator.ConfigurationScenarioComparatorBuilder(changeScope=" + this.changeScope
                    + ", oldConfigurationScenario=" + this.oldConfigurationScenario + ", newConfigurationScenario=" + this.newConfigurationScenario
                    + ")";
        }
    }
}
