/*
 * Compares an old and a new business system and returns a list of change-log entries. The list is
 * empty when both are absent, and holds a creation or deletion entry when only one side exists.
 * Otherwise it walks name, description, interface links, additional identifiers, three
 * cache-notification fields, the third-party flag and assigned users. Each step appends to the
 * same list through PiObjectComparator helpers. Any exception is caught and recorded through the
 * base class, so the caller always gets a list back.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.CacheNotification;
import com.garravan.integration.directory.dto.CommunicationComponentAdditionalIdentifier;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import lombok.Builder;

import java.util.ArrayList;
import java.util.List;

public class BusinessSystemComparator extends PiObjectComparator {

    private final BusinessSystem oldBusinessSystem;
    private final BusinessSystem newBusinessSystem;

    @Builder
    public BusinessSystemComparator(
        ChangeScope changeScope,
        BusinessSystem oldBusinessSystem,
        BusinessSystem newBusinessSystem
    ) {
        super(changeScope);
        this.oldBusinessSystem = oldBusinessSystem;
        this.newBusinessSystem = newBusinessSystem;
    }

    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {

        List<TransportChangeLogEntry> changeLog = new ArrayList<>();

        try {
            // Neither version exists, so the empty list is returned and the not-changed check is
            // skipped.
            if (oldBusinessSystem == null && newBusinessSystem == null) {
                return changeLog;
            }

            // Only the new version exists, so a creation entry keyed by its id string replaces the
            // field comparison.
            if (oldBusinessSystem == null) {
                logObjectCreation(changeLog, TrackedObjectType.SYSTEM, newBusinessSystem.getIdAsString());
                return changeLog;
            }

            // Removed system: a single deletion entry replaces the detailed comparison.
            if (newBusinessSystem == null) {
                logObjectDeletion(changeLog, TrackedObjectType.SYSTEM, oldBusinessSystem.getIdAsString());
                return changeLog;
            }

            logChangesOfName(changeLog, oldBusinessSystem, newBusinessSystem);
            logChangesOfDescription(changeLog, oldBusinessSystem::getDescription, newBusinessSystem::getDescription);
            logChangesOfObjectLinkCollections(
                changeLog,
                "Inbound interface",
                oldBusinessSystem.getInboundInterface(),
                newBusinessSystem.getInboundInterface()
            );
            logChangesOfObjectLinkCollections(
                changeLog,
                "Outbound interface",
                oldBusinessSystem.getOutboundInterface(),
                newBusinessSystem.getOutboundInterface()
            );
            // The key extractor and getValue are handed to the helper, one to identify each
            // additional identifier and one to read its value.
            logChangesOfCollections(
                changeLog,
                "Additional identifier",
                oldBusinessSystem.getAdditionalIdentifier(),
                newBusinessSystem.getAdditionalIdentifier(),
                this::getComponentAdditionalIdentifierKey,
                CommunicationComponentAdditionalIdentifier::getValue
            );
            // Each of the three cache fields is read through an extractor from the whole
            // CacheNotification object instead of reading the field directly. Each field is
            // compared as its own entry, and the indicator is also turned into text with
            // String::valueOf.
            logChangesOfOptionalObject(
                changeLog,
                "Distribute cache indicator",
                oldBusinessSystem.getCacheNotification(),
                newBusinessSystem.getCacheNotification(),
                CacheNotification::isDistributeCacheIndicator,
                String::valueOf
            );
            logChangesOfOptionalObject(
                changeLog,
                "Cache user",
                oldBusinessSystem.getCacheNotification(),
                newBusinessSystem.getCacheNotification(),
                CacheNotification::getCacheUser
            );
            // The trailing true argument is passed only for the cache user password, which sets
            // this call apart from the cache user comparison that omits it.
            logChangesOfOptionalObject(
                changeLog,
                "Cache user password",
                oldBusinessSystem.getCacheNotification(),
                newBusinessSystem.getCacheNotification(),
                CacheNotification::getCacheUserPassword,
                true
            );
            // The third-party flag is rendered with String::valueOf, so true is logged as "true".
            logChangesOfOptionalObject(
                changeLog,
                "Is third party",
                oldBusinessSystem.isIsThirdParty(),
                newBusinessSystem.isIsThirdParty(),
                String::valueOf
            );
            logChangesOfObjectLinkCollections(
                changeLog,
                "Assigned user",
                oldBusinessSystem.getAssignedUser(),
                newBusinessSystem.getAssignedUser()
            );

            // Runs after every field check and only on the path where both versions exist.
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            // Catches failures from any step, including getters on either system, and hands the
            // list built so far to the error logger instead of throwing.
            logErrorOccurredDuringComparison(changeLog, ex);
        }

        return changeLog;
    }
}
