/*
 * Compares an old and a new receiver agreement and turns their differences into transport
 * change-log entries. The builder stores both versions and hands the change scope to
 * PiObjectComparator, and each call to compareAndLogChanges starts a new list. Which versions are
 * null decides the result: nothing, a creation entry, a deletion entry, or a field-by-field walk.
 * In that walk, each tracked field's old and new values go to an inherited helper, along with
 * functions that render a value as text or pick a collection item's key and values. An exception
 * stops the walk and is recorded in the list instead of being thrown.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.HeaderMapping;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.VirusScanCode;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import lombok.Builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class ReceiverAgreementComparator extends PiObjectComparator {

    /**
     * Either version may be null, and which ones are null decides the kind of result.
     */
    private final ReceiverAgreement oldReceiverAgreement;
    private final ReceiverAgreement newReceiverAgreement;

    /**
     * Lombok builds a builder over these parameters, so any agreement the caller does not set
     * stays null.
     */
    @Builder
    public ReceiverAgreementComparator(
        ChangeScope changeScope,
        ReceiverAgreement oldReceiverAgreement,
        ReceiverAgreement newReceiverAgreement
    ) {
        super(changeScope);
        this.oldReceiverAgreement = oldReceiverAgreement;
        this.newReceiverAgreement = newReceiverAgreement;
    }

    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {
        // Each call builds its own list, so repeated calls never share entries.
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        try {
            if (oldReceiverAgreement == null && newReceiverAgreement == null) {
                return changeLog;
            }
            // Only the new version exists, so one creation entry keyed by its id string is logged
            // and no fields are compared.
            if (oldReceiverAgreement == null) {
                logObjectCreation(changeLog, TrackedObjectType.RECEIVER_AGREEMENT, newReceiverAgreement.getIdAsString());
                return changeLog;
            }
            // A missing new version means the agreement is deleted: one deletion entry is logged.
            if (newReceiverAgreement == null) {
                logObjectDeletion(changeLog, TrackedObjectType.RECEIVER_AGREEMENT, oldReceiverAgreement.getIdAsString());
                return changeLog;
            }
            // From here both versions are non-null, and every helper appends to the same list, so
            // entries follow the order of these calls.
            logChangesOfName(changeLog, oldReceiverAgreement, newReceiverAgreement);
            logChangesOfDescription(changeLog, oldReceiverAgreement::getDescription, newReceiverAgreement::getDescription);
            logChangesOfObject(changeLog, "Channel link", oldReceiverAgreement.getCommunicationChannel(), newReceiverAgreement.getCommunicationChannel(), CommunicationChannelID::toString);
            logChangesOfStringValue(changeLog, "Software component version", oldReceiverAgreement.getSoftwareComponentVersion(), newReceiverAgreement.getSoftwareComponentVersion());
            logChangesOfOptionalObject(changeLog, "Schema validation indicator", oldReceiverAgreement.isSchemaValidationIndicator(), newReceiverAgreement.isSchemaValidationIndicator(), String::valueOf);
            logChangesOfOptionalObject(changeLog, "Virus scan", oldReceiverAgreement.getVirusScan(), newReceiverAgreement.getVirusScan(), VirusScanCode::value);
            // Attributes are paired by the key extractor, and two value extractors are given,
            // value type then value, while the table attributes and namespace mappings get one.
            logChangesOfCollections(changeLog, "Adapter specific attribute", oldReceiverAgreement.getAdapterSpecificAttribute(), newReceiverAgreement.getAdapterSpecificAttribute(), this::getGenericPropertyKey, Arrays.asList(this::getGenericPropertyValueType, this::getGenericPropertyValue));
            logChangesOfCollections(changeLog, "Adapter specific table attribute", oldReceiverAgreement.getAdapterSpecificTableAttribute(), newReceiverAgreement.getAdapterSpecificTableAttribute(), this::getGenericPropertyTableKey, this::getGenericPropertyTableValue);
            // Both header-mapping calls read the same optional object but extract different parts,
            // sender here and receiver next, and both render through
            // ProIcoParser::getComponentName.
            logChangesOfOptionalObject(changeLog, "Header mapping sender", oldReceiverAgreement.getHeaderMapping(), newReceiverAgreement.getHeaderMapping(), HeaderMapping::getSender, ProIcoParser::getComponentName);
            logChangesOfOptionalObject(changeLog, "Header mapping receiver", oldReceiverAgreement.getHeaderMapping(), newReceiverAgreement.getHeaderMapping(), HeaderMapping::getReceiver, ProIcoParser::getComponentName);
            logChangesOfCollections(changeLog, "Prefix namespace mapping", oldReceiverAgreement.getPrefixNamespaceMapping(), newReceiverAgreement.getPrefixNamespaceMapping(), PrefixNamespaceMapping::getURI, PrefixNamespaceMapping::getPrefix);
            // Called last, so it receives the list after every field check above has run.
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            // The list keeps the entries appended before the failure, and the error helper adds to
            // that same list, which is then returned.
            logErrorOccurredDuringComparison(changeLog, ex);
        }
        return changeLog;
    }
}
