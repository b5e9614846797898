/*
 * Compares an old and a new sender agreement and collects their differences as transport
 * change-log entries. The builder stores both versions with a change scope for the parent, and
 * compareAndLogChanges produces a fresh list. If only one version exists, it logs creation or
 * deletion; if both exist, it passes each tracked field to the comparison helpers inherited from
 * PiObjectComparator. Exceptions are caught and recorded in the returned list.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.SchemaValidationCode;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.dto.VirusScanCode;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import lombok.Builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class SenderAgreementComparator extends PiObjectComparator {

    /**
     * May be null; a null old version with a non-null new one is a creation.
     */
    private final SenderAgreement oldSenderAgreement;
    private final SenderAgreement newSenderAgreement;

    /**
     * The builder lets callers leave any argument unset, which passes null to this constructor.
     */
    @Builder
    public SenderAgreementComparator(
        ChangeScope changeScope,
        SenderAgreement oldSenderAgreement,
        SenderAgreement newSenderAgreement
    ) {
        super(changeScope);
        this.oldSenderAgreement = oldSenderAgreement;
        this.newSenderAgreement = newSenderAgreement;
    }

    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        try {
            // Nothing to compare when both are absent, so the empty list comes back.
            if (oldSenderAgreement == null && newSenderAgreement == null) {
                return changeLog;
            }
            // Only the new version exists, so a creation entry is logged and fields are skipped.
            if (oldSenderAgreement == null) {
                logObjectCreation(changeLog, TrackedObjectType.SENDER_AGREEMENT, newSenderAgreement.getIdAsString());
                return changeLog;
            }
            // A missing new version means the agreement is deleted: only its deletion is logged.
            if (newSenderAgreement == null) {
                logObjectDeletion(changeLog, TrackedObjectType.SENDER_AGREEMENT, oldSenderAgreement.getIdAsString());
                return changeLog;
            }
            // Both versions are non-null here, and the entries appear in the order of these calls.
            logChangesOfName(changeLog, oldSenderAgreement, newSenderAgreement);
            logChangesOfDescription(changeLog, oldSenderAgreement::getDescription, newSenderAgreement::getDescription);
            logChangesOfObject(changeLog, "Channel link", oldSenderAgreement.getCommunicationChannel(), newSenderAgreement.getCommunicationChannel(), CommunicationChannelID::toString);
            logChangesOfStringValue(changeLog, "Software component version", oldSenderAgreement.getSoftwareComponentVersion(), newSenderAgreement.getSoftwareComponentVersion());
            // This flag goes through the non-optional helper, unlike the optional schema
            // validation and virus scan codes below.
            logChangesOfObject(changeLog, "For integrated configuration", oldSenderAgreement.isForIntegratedConfiguration(), newSenderAgreement.isForIntegratedConfiguration(), String::valueOf);
            logChangesOfOptionalObject(changeLog, "Schema validation", oldSenderAgreement.getSchemaValidation(), newSenderAgreement.getSchemaValidation(), SchemaValidationCode::value);
            logChangesOfOptionalObject(changeLog, "Virus scan", oldSenderAgreement.getVirusScan(), newSenderAgreement.getVirusScan(), VirusScanCode::value);
            // Attributes are matched by key; value type and value are both given as extractors for
            // a matched key.
            logChangesOfCollections(changeLog, "Adapter specific attribute", oldSenderAgreement.getAdapterSpecificAttribute(), newSenderAgreement.getAdapterSpecificAttribute(), this::getGenericPropertyKey, Arrays.asList(this::getGenericPropertyValueType, this::getGenericPropertyValue));
            logChangesOfCollections(changeLog, "Adapter specific table attribute", oldSenderAgreement.getAdapterSpecificTableAttribute(), newSenderAgreement.getAdapterSpecificTableAttribute(), this::getGenericPropertyTableKey, this::getGenericPropertyTableValue);
            // Assigned users are compared through the helper for collections of object links
            // rather than with key and value extractors.
            logChangesOfObjectLinkCollections(changeLog, "Assigned user", oldSenderAgreement.getAssignedUser(), newSenderAgreement.getAssignedUser());
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            // Entries already appended stay in the list next to whatever the error helper adds.
            logErrorOccurredDuringComparison(changeLog, ex);
        }
        return changeLog;
    }
}
