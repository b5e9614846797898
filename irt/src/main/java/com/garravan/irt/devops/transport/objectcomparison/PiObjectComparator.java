/*
 * Extends the generic comparator with helpers for integration directory objects. These cover name
 * and description comparison, a fallback "no changes" entry, an error entry, and string builders
 * for the keys and values of generic properties, property tables and additional identifiers.
 * Subclasses pass those builders to the base class's collection comparison as key and value
 * extractors. The change scope is fixed at construction and only decides the wording of the "no
 * changes" message.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.CommunicationComponentAdditionalIdentifier;
import com.garravan.integration.directory.dto.CommunicationPartyAdditionalIdentifier;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.GenericPropertyTable;
import com.garravan.integration.directory.dto.GenericPropertyValue;
import com.garravan.integration.directory.dto.IntegrationDirectoryObject;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PiObjectComparator extends ObjectComparator {

    private static final Logger log = LoggerFactory.getLogger(PiObjectComparator.class);

    /**
     * Only TARGET_VS_PREPARED produces "target" in the no-changes text. Any other value, null
     * included, produces "source".
     */
    protected final ChangeScope changeScope;

    protected PiObjectComparator(ChangeScope changeScope) {
        this.changeScope = changeScope;
    }

    /**
     * Checks whether the list is empty, so call it after all comparisons. Calling it earlier could
     * add a "No changes" entry before real changes are logged.
     */
    protected void logNotChangedObjectAfterComparisonIfNeeds(List<TransportChangeLogEntry> changeLog) {
        if (!changeLog.isEmpty()) {
            return;
        }
        changeLog.add(TransportChangeLogEntry.createForNotChanged(
                "No changes",
                String.format(
                        "No changes found between %s and prepared object state",
                        changeScope == ChangeScope.TARGET_VS_PREPARED ? "target" : "source"
                )
        ));
    }

    protected void logErrorOccurredDuringComparison(List<TransportChangeLogEntry> changeLog, Exception ex) {
        // Writes the stack trace to the application log. The change log gets only the message
        // text, which reads "null" when the exception has no message.
        log.error("Error occurred during comparison: " + ex.getMessage(), ex);
        changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                "Error occurred during comparison",
                null,
                String.format("Error occurred during comparison: %s", ex.getMessage())
        ));
    }

    protected void logChangesOfName(
            List<TransportChangeLogEntry> changeLog,
            IntegrationDirectoryObject oldPiObject,
            IntegrationDirectoryObject newPiObject
    ) {
        // Names are compared by the objects' string ids under the label "Name". Both objects must
        // be non-null here.
        logChangesOfStringValue(
                changeLog,
                "Name",
                oldPiObject.getIdAsString(),
                newPiObject.getIdAsString()
        );
    }

    protected void logChangesOfDescription(
            List<TransportChangeLogEntry> changeLog,
            Supplier<List<LONGDescription>> oldDescriptionSupplier,
            Supplier<List<LONGDescription>> newDescriptionSupplier
    ) {
        // Both suppliers are evaluated, old first, and each description list is flattened to one
        // string before the comparison.
        String oldDescriptionAsString =
                IntegrationDirectoryUtils.convertProDirectoryObjectDescriptionToString(oldDescriptionSupplier.get());

        String newDescriptionAsString =
                IntegrationDirectoryUtils.convertProDirectoryObjectDescriptionToString(newDescriptionSupplier.get());

        logChangesOfStringValue(
                changeLog,
                "Description",
                oldDescriptionAsString,
                newDescriptionAsString
        );
    }

    protected <T> void logChangesOfObjectLinkCollections(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            List<T> oldObjectLinksCollection,
            List<T> newObjectLinksCollection
    ) {
        // toString is both the key and the value. A matched pair therefore never differs, and only
        // added and deleted links are logged, labelled for example "Channel link 'x'". Duplicate
        // toString results make the map building throw.
        logChangesOfCollections(
                changeLog,
                String.format("%s link", typeOfObjectForLog),
                oldObjectLinksCollection,
                newObjectLinksCollection,
                Object::toString,
                Object::toString
        );
    }

    protected String getGenericPropertyKey(GenericProperty genericProperty) {
        // The key is "name|namespace", with blank parts as "". For example, name "p" with a null
        // namespace gives "p|", and a null property gives a null key.
        return Optional.ofNullable(genericProperty)
                .map(property -> String.format(
                        "%s|%s",
                        StringUtils.defaultIfBlank(property.getName(), ""),
                        StringUtils.defaultIfBlank(property.getNamespace(), "")
                ))
                .orElse(null);
    }

    protected String getGenericPropertyValueType(GenericProperty genericProperty) {
        return Optional.ofNullable(genericProperty)
                .map(GenericProperty::getPropertyValue)
                .map(GenericPropertyValue::getType)
                .orElse(null);
    }

    protected String getGenericPropertyValue(GenericProperty genericProperty) {
        return Optional.ofNullable(genericProperty)
                .map(GenericProperty::getPropertyValue)
                .map(GenericPropertyValue::getValue)
                .orElse(null);
    }

    protected String getGenericPropertyTableKey(GenericPropertyTable genericPropertyTable) {
        return Optional.ofNullable(genericPropertyTable)
                .map(property -> String.format(
                        "%s|%s",
                        StringUtils.defaultIfBlank(property.getName(), ""),
                        StringUtils.defaultIfBlank(property.getNamespace(), "")
                ))
                .orElse(null);
    }

    protected String getGenericPropertyTableValue(GenericPropertyTable genericPropertyTable) {
        // Each row becomes a bracketed list of "column:value" cells, for example "[[c1:v1, c2:v2],
        // [c1:v3]]". Only the column name is defaulted, so a null cell value prints as "null".
        return Optional.ofNullable(genericPropertyTable)
                .map(GenericPropertyTable::getValueTableRow)
                .map(valueTableRows -> String.format(
                        "[%s]",
                        valueTableRows.stream()
                                .map(valueTableRow -> String.format(
                                        "[%s]",
                                        valueTableRow.getValueTableCell().stream()
                                                .map(cell -> String.format(
                                                        "%s:%s",
                                                        StringUtils.defaultIfBlank(cell.getColumnName(), ""),
                                                        cell.getValue()
                                                ))
                                                .collect(Collectors.joining(", "))
                                ))
                                .collect(Collectors.joining(", "))
                ))
                .orElse(null);
    }

    protected String getPartyAdditionalIdentifierKey(CommunicationPartyAdditionalIdentifier partyAdditionalIdentifier) {
        // Expects a non-null identifier and builds "agency|scheme", with blank parts as "".
        return String.format(
                "%s|%s",
                StringUtils.defaultIfBlank(partyAdditionalIdentifier.getSchemeAgencyID(), ""),
                StringUtils.defaultIfBlank(partyAdditionalIdentifier.getSchemeID(), "")
        );
    }

    protected String getComponentAdditionalIdentifierKey(
            CommunicationComponentAdditionalIdentifier componentAdditionalIdentifier
    ) {
        // The key is the scheme ID alone. All identifiers with a blank scheme share the key "",
        // which matters if their lists go to the unique-key comparison.
        return StringUtils.defaultIfBlank(componentAdditionalIdentifier.getSchemeID(), "");
    }
}
