/*
 * Compares an old and a new communication channel and returns a list of transport change-log
 * entries describing how they differ. compareAndLogChanges first handles the both-null, creation
 * and deletion cases. It then runs field, adapter attribute, module process and identifier
 * comparisons in a fixed order, and each one adds to a single shared list. Adapter specific
 * attributes recognised as passwords are logged without their values, and password module
 * properties are filtered out before comparison. Process steps are matched by parameter group ID,
 * and their parameter groups are looked up in maps built from each side's module process.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.ChannelAdditionalIdentifier;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeOperation;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the two channel versions, either of which may be null; which of them are present decides
 * whether a creation entry, a deletion entry or a field-by-field comparison is logged.
 */
public class CommunicationChannelComparator extends PiObjectComparator {

    private final CommunicationChannel oldCommunicationChannel;
    private final CommunicationChannel newCommunicationChannel;

    public CommunicationChannelComparator(ChangeScope changeScope,
                                          CommunicationChannel oldCommunicationChannel,
                                          CommunicationChannel newCommunicationChannel) {
        super(changeScope);
        this.oldCommunicationChannel = oldCommunicationChannel;
        this.newCommunicationChannel = newCommunicationChannel;
    }

    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {
        // One list is handed to every helper below, so entries appear in the order of the calls
        // that follow.
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        try {
            // With nothing to compare, an empty list is returned without running the not-changed
            // check at the end.
            if (oldCommunicationChannel == null && newCommunicationChannel == null) {
                return changeLog;
            }
            // Only the old channel is missing, so one creation entry carrying the new channel's ID
            // is logged and no fields are compared.
            if (oldCommunicationChannel == null) {
                logObjectCreation(changeLog, TrackedObjectType.CHANNEL, newCommunicationChannel.getIdAsString());
                return changeLog;
            }
            // Only the new channel is null: the channel is deleted, so a single deletion entry is
            // logged.
            if (newCommunicationChannel == null) {
                logObjectDeletion(changeLog, TrackedObjectType.CHANNEL, oldCommunicationChannel.getIdAsString());
                return changeLog;
            }

            // From here on both channels exist; the description is compared through getters passed
            // as method references.
            logChangesOfName(changeLog, oldCommunicationChannel, newCommunicationChannel);
            logChangesOfDescription(changeLog, oldCommunicationChannel::getDescription, newCommunicationChannel::getDescription);
            // Direction is compared by the string returned from value(), not by the enum itself.
            logChangesOfStringValue(changeLog,
                    "Direction",
                    oldCommunicationChannel.getDirection().value(),
                    newCommunicationChannel.getDirection().value()
            );
            logChangesOfStringValue(changeLog,
                    "Transport protocol",
                    oldCommunicationChannel.getTransportProtocol(),
                    newCommunicationChannel.getTransportProtocol()
            );
            logChangesOfStringValue(changeLog,
                    "Transport protocol version",
                    oldCommunicationChannel.getTransportProtocolVersion(),
                    newCommunicationChannel.getTransportProtocolVersion()
            );
            logChangesOfStringValue(changeLog,
                    "Message protocol",
                    oldCommunicationChannel.getMessageProtocol(),
                    newCommunicationChannel.getMessageProtocol()
            );
            logChangesOfStringValue(changeLog,
                    "Message protocol version",
                    oldCommunicationChannel.getMessageProtocolVersion(),
                    newCommunicationChannel.getMessageProtocolVersion()
            );
            // Adapter metadata is compared through the string form of its DesignObjectID.
            logChangesOfObject(changeLog,
                    "Adapter metadata",
                    oldCommunicationChannel.getAdapterMetadata(),
                    newCommunicationChannel.getAdapterMetadata(),
                    DesignObjectID::toString
            );
            logChangesOfStringValue(changeLog,
                    "Adapter engine name",
                    oldCommunicationChannel.getAdapterEngineName(),
                    newCommunicationChannel.getAdapterEngineName()
            );

            // The adapter type is taken from the old channel; adapter specific attributes are also
            // checked against the new channel's adapter, so a password of either adapter is masked.
            AdapterType adapterType = AdapterType.createFromAdapterMetadataName(oldCommunicationChannel.getAdapterMetadata().getName());

            // Single-valued adapter attributes go through the masking logic of
            // logChangesOfAdapterSpecificAttributes, which needs the adapter type to tell password
            // attributes apart.
            logChangesOfAdapterSpecificAttributes(changeLog,
                    oldCommunicationChannel.getAdapterSpecificAttribute(),
                    newCommunicationChannel.getAdapterSpecificAttribute(),
                    adapterType
            );
            // Table attributes use the shorter overload, keyed and valued by the inherited table
            // helpers.
            logChangesOfCollections(changeLog,
                    "Adapter specific table attribute",
                    oldCommunicationChannel.getAdapterSpecificTableAttribute(),
                    newCommunicationChannel.getAdapterSpecificTableAttribute(),
                    this::getGenericPropertyTableKey,
                    this::getGenericPropertyTableValue
            );
            // The adapter type is passed on so that password module properties can be filtered out
            // for each parameter group.
            logChangesOfModuleProcess(changeLog,
                    adapterType,
                    oldCommunicationChannel.getModuleProcess(),
                    newCommunicationChannel.getModuleProcess()
            );
            // Sender and receiver identifiers share one helper, and this label is prefixed to each
            // of the three field names, for example "Sender identifier SchemeId".
            logChangesOfChannelAdditionalIdentifier(changeLog,
                    "Sender identifier",
                    oldCommunicationChannel.getSenderIdentifier(),
                    newCommunicationChannel.getSenderIdentifier()
            );
            logChangesOfChannelAdditionalIdentifier(changeLog,
                    "Receiver identifier",
                    oldCommunicationChannel.getReceiverIdentifier(),
                    newCommunicationChannel.getReceiverIdentifier()
            );
            // Runs last so that it sees every entry the comparisons above have added.
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            // Any exception from a getter or helper becomes an error entry, and entries logged
            // before it stay in the list.
            logErrorOccurredDuringComparison(changeLog, ex);
        }
        return changeLog;
    }

    /**
     * Compares the scheme agency ID, scheme ID and value of two identifiers; the whole identifiers
     * are passed along with an extractor, so the optional-object helper reaches each field itself.
     */
    private void logChangesOfChannelAdditionalIdentifier(List<TransportChangeLogEntry> changeLog,
                                                         String typeOfIdentifier,
                                                         ChannelAdditionalIdentifier oldIdentifier,
                                                         ChannelAdditionalIdentifier newIdentifier) {
        logChangesOfOptionalObject(changeLog,
                String.format("%s SchemeAgencyId", typeOfIdentifier),
                oldIdentifier,
                newIdentifier,
                ChannelAdditionalIdentifier::getSchemeAgencyID
        );
        logChangesOfOptionalObject(changeLog,
                String.format("%s SchemeId", typeOfIdentifier),
                oldIdentifier,
                newIdentifier,
                ChannelAdditionalIdentifier::getSchemeID
        );
        logChangesOfOptionalObject(changeLog,
                String.format("%s value", typeOfIdentifier),
                oldIdentifier,
                newIdentifier,
                ChannelAdditionalIdentifier::getValue
        );
    }

    /**
     * Compares two property lists as a keyed collection. The first lambda builds the text for a
     * property found on one side only, and it includes the value unless the property is a
     * password. The second lambda takes an old and a new property: plain attributes get a string
     * comparison, and password attributes are judged by their control password and value and shown
     * only as "*****".
     */
    private void logChangesOfAdapterSpecificAttributes(List<TransportChangeLogEntry> changeLog,
                                                       List<GenericProperty> oldProperties,
                                                       List<GenericProperty> newProperties,
                                                       AdapterType adapterType) {
        String adapterSpecificAttributeNameTemplate = "Adapter specific attribute '%s'";
        logChangesOfCollections(changeLog,
                oldProperties,
                newProperties,
                this::getGenericPropertyKey,
                key -> String.format(adapterSpecificAttributeNameTemplate, key),
                (String key, GenericProperty property, String operation) -> {
                    // The password check uses only the property name, not its namespace.
                    if (!isPasswordAttribute(adapterType, property.getName())) {
                        return String.format("Adapter specific attribute '%s' with value '%s' is %s",
                                key,
                                property.getPropertyValue().getValue(),
                                operation
                        );
                    } else {
                        return String.format("Adapter specific attribute '%s' is %s", key, operation);
                    }
                },
                (oldProperty, newProperty) -> {
                    // The entry name joins name and namespace with "|", so name "url" and
                    // namespace "ns" give "Adapter specific attribute 'url|ns'".
                    String propertyName = String.format("%s|%s", oldProperty.getName(), oldProperty.getNamespace());
                    String parameterName = String.format(adapterSpecificAttributeNameTemplate, propertyName);
                    if (!isPasswordAttribute(adapterType, oldProperty.getName())) {
                        logChangesOfStringValue(changeLog,
                                parameterName,
                                oldProperty.getPropertyValue().getValue(),
                                newProperty.getPropertyValue().getValue()
                        );
                    } else if (StringUtils.isBlank(newProperty.getControlPwd()) && StringUtils.isNotBlank(newProperty.getPropertyValue().getValue())) {
                        // Reached when the new side has no control password but has a non-blank
                        // value. The old side shows "*****" only if it had a control password, and
                        // otherwise it shows empty. For example, an old control password that is
                        // set, a blank new control password and a new value "abc" log "*****" to
                        // "*****".
                        changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(parameterName,
                                ChangeOperation.CHANGE,
                                StringUtils.isNotBlank(oldProperty.getControlPwd()) ? "*****" : StringUtils.EMPTY,
                                "*****",
                                String.format("Non-empty password value for %s is defined in transport configuration", parameterName)
                        ));
                    } else if (StringUtils.isNotBlank(oldProperty.getControlPwd())
                            && StringUtils.isBlank(newProperty.getControlPwd()) && StringUtils.isBlank(newProperty.getPropertyValue().getValue())) {
                        // Reached when the old side had a control password and the new side has
                        // neither a control password nor a value, so the password is logged as
                        // cleared. Any other password combination, such as a non-blank new control
                        // password, logs nothing.
                        changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(parameterName,
                                ChangeOperation.CHANGE,
                                "*****",
                                StringUtils.EMPTY,
                                String.format("Value of password %s is cleaned in transport configuration", parameterName)
                        ));
                    }
                }
        );
    }

    /**
     * A property counts as a password if the metadata says so for the given adapter type, or if it
     * is listed under the new channel's adapter type. getOrDefault returns an empty list when that
     * type has no listed attributes. The new type is worked out again on every call from the new
     * channel field.
     */
    private boolean isPasswordAttribute(AdapterType adapterType, String propertyName) {
        AdapterType newAdapterType = AdapterType.createFromAdapterMetadataName(newCommunicationChannel.getAdapterMetadata().getName());
        return ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForAdapterSpecificAttribute(adapterType, propertyName)
                || ProChannelTransportConfigurationParameterMetadata.passwordChannelAdapterSpecificAttributes.getOrDefault(newAdapterType, List.of()).contains(propertyName);
    }

    /**
     * Process steps are keyed by parameter group ID, and every step gets the same "Process step"
     * label whatever its key. A step found on one side only is logged with its module name, and a
     * step found on both sides is passed to the parameter-group consumer built below.
     */
    private void logChangesOfModuleProcess(List<TransportChangeLogEntry> changeLog,
                                           AdapterType adapterType,
                                           ModuleProcess oldModuleProcess,
                                           ModuleProcess newModuleProcess) {
        String parameterGroupChangesText = "Process step with module name '%s' and parameter group '%s' is %s with all parameters";
        logChangesOfCollections(changeLog,
                oldModuleProcess.getProcessStep(),
                newModuleProcess.getProcessStep(),
                ProcessStep::getParameterGroupID,
                key -> "Process step",
                (String key, ProcessStep property, String operation) -> String.format(parameterGroupChangesText,
                        property.getModuleName(),
                        property.getParameterGroupID(),
                        operation
                ),
                getProcessorOfCommonProcessSteps(changeLog,
                        adapterType,
                        oldModuleProcess.getParameterGroup(),
                        newModuleProcess.getParameterGroup()
                )
        );
    }

    /**
     * Builds both group maps once, before any step pair is processed, and returns a consumer that
     * looks up each step's group by that step's own ID. Collectors.toMap throws
     * IllegalStateException on a duplicate group ID, which ends in the error entry of
     * compareAndLogChanges.
     */
    private BiConsumer<ProcessStep, ProcessStep> getProcessorOfCommonProcessSteps(List<TransportChangeLogEntry> changeLog,
                                                                                  AdapterType adapterType,
                                                                                  List<ParameterGroup> oldParameterGroups,
                                                                                  List<ParameterGroup> newParameterGroups) {
        Map<String, ParameterGroup> oldParameterGroupsMap = oldParameterGroups.stream()
                .collect(Collectors.toMap(ParameterGroup::getParameterGroupID, Function.identity()));
        Map<String, ParameterGroup> newParameterGroupsMap = newParameterGroups.stream()
                .collect(Collectors.toMap(ParameterGroup::getParameterGroupID, Function.identity()));

        // A step whose group ID is not in its map yields null, and logChangesOfParameterGroup then
        // logs nothing for it.
        return (oldProcessStep, newProcessStep) -> logChangesOfParameterGroup(changeLog,
                adapterType,
                oldParameterGroupsMap.get(oldProcessStep.getParameterGroupID()),
                newParameterGroupsMap.get(newProcessStep.getParameterGroupID())
        );
    }

    private void logChangesOfParameterGroup(List<TransportChangeLogEntry> changeLog,
                                            AdapterType adapterType, ParameterGroup oldParameterGroup,
                                            ParameterGroup newParameterGroup) {
        // Without both groups there is nothing to compare, so no entry is logged.
        if (oldParameterGroup == null || newParameterGroup == null) {
            return;
        }
        // Names read like "Module property of parameter group G: timeout" for group "G" and
        // property "timeout", and they always use the old group's ID. The password filter looks up
        // the form "groupId;propertyName", for example "G;pwd".
        String modulePropertyNameTemplate = "Module property of parameter group %s: %s";
        // password module properties are excluded from the comparison
        logChangesOfCollections(changeLog,
                oldParameterGroup.getParameter().stream()
                        .filter(property -> !ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType,
                                String.format("%s;%s", oldParameterGroup.getParameterGroupID(), property.getName())
                        ))
                        .collect(Collectors.toList()),
                newParameterGroup.getParameter().stream()
                        .filter(property -> !ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType,
                                String.format("%s;%s", newParameterGroup.getParameterGroupID(), property.getName())
                        ))
                        .collect(Collectors.toList()),
                RestrictedGenericProperty::getName,
                key -> String.format(modulePropertyNameTemplate, oldParameterGroup.getParameterGroupID(), key),
                (String key, RestrictedGenericProperty property, String operation) -> String.format(
                        "%s parameter with value '%s' is %s",
                        key,
                        property.getValue(),
                        operation
                ),
                (oldProperty, newProperty) -> {
                    // Properties present on both sides are compared by value, and the label is
                    // rebuilt from the old property's name.
                    String propertyName = oldProperty.getName();
                    logChangesOfStringValue(changeLog,
                            String.format(modulePropertyNameTemplate, oldParameterGroup.getParameterGroupID(), propertyName),
                            oldProperty.getValue(),
                            newProperty.getValue()
                    );
                }
        );
    }

    /**
     * Any field left unset on the returned builder stays null.
     */
    public static CommunicationChannelComparatorBuilder builder() {
        return new CommunicationChannelComparatorBuilder();
    }

    public static class CommunicationChannelComparatorBuilder {

        private ChangeScope changeScope;
        private CommunicationChannel oldCommunicationChannel;
        private CommunicationChannel newCommunicationChannel;

        /**
         * The constructor is package-private, so code outside the package gets a builder through
         * builder().
         */
        CommunicationChannelComparatorBuilder() {
        }

        public CommunicationChannelComparatorBuilder changeScope(final ChangeScope changeScope) {
            this.changeScope = changeScope;
            return this;
        }

        public CommunicationChannelComparatorBuilder oldCommunicationChannel(final CommunicationChannel oldCommunicationChannel) {
            this.oldCommunicationChannel = oldCommunicationChannel;
            return this;
        }

        public CommunicationChannelComparatorBuilder newCommunicationChannel(final CommunicationChannel newCommunicationChannel) {
            this.newCommunicationChannel = newCommunicationChannel;
            return this;
        }

        /**
         * Passes the values as they were set; leaving both channels unset gives a comparator that
         * returns an empty list.
         */
        public CommunicationChannelComparator build() {
            return new CommunicationChannelComparator(this.changeScope, this.oldCommunicationChannel, this.newCommunicationChannel);
        }

        @Override
        public String toString() {
            return "CommunicationChannelComparator.CommunicationChannelComparatorBuilder(changeScope="
                    + this.changeScope + ", oldCommunicationChannel=" + this.oldCommunicationChannel + ", newCommunicationChannel="
                    + this.newCommunicationChannel + ")";
        }
    }
}
