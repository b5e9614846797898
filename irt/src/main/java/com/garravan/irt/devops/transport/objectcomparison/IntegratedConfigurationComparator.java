/*
 * Compares an old and a new integrated configuration and returns a list of TransportChangeLogEntry
 * records that describe what differs. compareAndLogChanges first handles creation and deletion,
 * then walks the sections in a fixed order: name, description, inbound processing, receivers
 * routing, receiver interfaces and outbound processing. Every step appends to the one changeLog
 * list that is passed down the call chain. Receivers routing is diffed here as a multiset of rule
 * strings. The other sections hand key, label and text functions to the inherited comparison
 * helpers and nest callbacks for entries matched on both sides. A builder offers an alternative to
 * the constructor.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeOperation;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.CommonReceivers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds both snapshots for a single comparison; the change scope is handed to the superclass.
 */
public class IntegratedConfigurationComparator extends PiObjectComparator {

    /**
     * Either configuration may be null: a null old side means the configuration was created, and a
     * null new side means it was deleted.
     */
    private final CommonIntegratedConfiguration oldIntegratedConfiguration;
    private final CommonIntegratedConfiguration newIntegratedConfiguration;

    /**
     * Stores the references as given, without checks; nulls are resolved later in
     * compareAndLogChanges.
     */
    public IntegratedConfigurationComparator(ChangeScope changeScope,
                                             CommonIntegratedConfiguration oldIntegratedConfiguration,
                                             CommonIntegratedConfiguration newIntegratedConfiguration) {
        super(changeScope);
        this.oldIntegratedConfiguration = oldIntegratedConfiguration;
        this.newIntegratedConfiguration = newIntegratedConfiguration;
    }

    /**
     * Both null gives an empty list, old null gives only a creation entry, and new null gives only
     * a deletion entry. Otherwise each section appends its own entries. Any exception is caught
     * and an error entry is added, so entries logged before the failure stay in the returned list.
     */
    @Override
    public List<TransportChangeLogEntry> compareAndLogChanges() {
        List<TransportChangeLogEntry> changeLog = new ArrayList<>();
        try {
            if (oldIntegratedConfiguration == null && newIntegratedConfiguration == null) {
                return changeLog;
            }

            //configuration is created
            if (oldIntegratedConfiguration == null) {
                logObjectCreation(changeLog, TrackedObjectType.ICO, newIntegratedConfiguration.getIdAsString());
                return changeLog;
            }

            //configuration is deleted
            if (newIntegratedConfiguration == null) {
                logObjectDeletion(changeLog, TrackedObjectType.ICO, oldIntegratedConfiguration.getIdAsString());
                return changeLog;
            }

            //configuration is changed
            logChangesOfName(changeLog, oldIntegratedConfiguration, newIntegratedConfiguration);
            logChangesOfDescription(changeLog, oldIntegratedConfiguration::getDescription, newIntegratedConfiguration::getDescription);

            logChangesOfInboundProcessing(changeLog, oldIntegratedConfiguration.getInboundProcessing(), newIntegratedConfiguration.getInboundProcessing());

            logChangesOfReceivers(changeLog, oldIntegratedConfiguration.getReceivers(), newIntegratedConfiguration.getReceivers());

            logChangesOfReceiverInterfaces(changeLog, oldIntegratedConfiguration.getReceiverInterfaces(), newIntegratedConfiguration.getReceiverInterfaces());

            logChangesOfOutboundProcessingLists(changeLog, oldIntegratedConfiguration.getOutboundProcessing(), newIntegratedConfiguration.getOutboundProcessing());

            // Called last, after every section has appended its entries, so it receives the
            // complete list for this comparison.
            logNotChangedObjectAfterComparisonIfNeeds(changeLog);
        } catch (Exception ex) {
            logErrorOccurredDuringComparison(changeLog, ex);
        }
        return changeLog;
    }

    /**
     * Either inbound processing may be null. The optional-object helper gets the getter and, where
     * needed, a formatter that turns the value into text.
     */
    private void logChangesOfInboundProcessing(List<TransportChangeLogEntry> changeLog, InboundProcessing oldInboundProcessing, InboundProcessing newInboundProcessing) {
        logChangesOfOptionalObject(
                changeLog,
                "Sender Interface SCV",
                oldInboundProcessing,
                newInboundProcessing,
                InboundProcessing::getSenderInterfaceSoftwareComponentVersion
        );
        logChangesOfOptionalObject(
                changeLog,
                "Inbound channel",
                oldInboundProcessing,
                newInboundProcessing,
                InboundProcessing::getCommunicationChannel,
                CommunicationChannelID::toString
        );
        logChangesOfOptionalObject(
                changeLog,
                "Schema validation indicator",
                oldInboundProcessing,
                newInboundProcessing,
                InboundProcessing::isSchemaValidationIndicator,
                String::valueOf
        );

        // Optional.map also yields empty when the getter returns null, so a missing object and a
        // missing list both become an empty list. Attributes are keyed by property name and
        // compared on value type and then value.
        logChangesOfCollections(
                changeLog,
                "Adapter specific attribute",
                Optional.ofNullable(oldInboundProcessing)
                        .map(InboundProcessing::getAdapterSpecificAttribute).orElse(new ArrayList<>()),
                Optional.ofNullable(newInboundProcessing)
                        .map(InboundProcessing::getAdapterSpecificAttribute).orElse(new ArrayList<>()),
                this::getGenericPropertyKey,
                Arrays.asList(this::getGenericPropertyValueType, this::getGenericPropertyValue)
        );
        // Table attributes are keyed and valued through the generic table extractors, using the
        // same null-to-empty substitution.
        logChangesOfCollections(
                changeLog,
                "Adapter specific table attribute",
                Optional.ofNullable(oldInboundProcessing)
                        .map(InboundProcessing::getAdapterSpecificTableAttribute).orElse(new ArrayList<>()),
                Optional.ofNullable(newInboundProcessing)
                        .map(InboundProcessing::getAdapterSpecificTableAttribute).orElse(new ArrayList<>()),
                this::getGenericPropertyTableKey,
                this::getGenericPropertyTableValue
        );
        // Assigned users are plain values, so each user is both its own key and its own compared
        // value.
        logChangesOfCollections(
                changeLog,
                "Assigned user",
                Optional.ofNullable(oldInboundProcessing)
                        .map(InboundProcessing::getAssignedUser).orElse(new ArrayList<>()),
                Optional.ofNullable(newInboundProcessing)
                        .map(InboundProcessing::getAssignedUser).orElse(new ArrayList<>()),
                Function.identity(),
                Function.identity()
        );
    }

    /**
     * Both receiver objects are dereferenced without a null check. Each rule is expanded into one
     * ReceiverRule per receiver, with its parsed condition and operation, and grouped by
     * getFullReceiverRule. A rule listing three receivers therefore adds three entries, and
     * identical rules pile up in one group.
     */
    private void logChangesOfReceivers(List<TransportChangeLogEntry> changeLog, CommonReceivers oldReceivers, CommonReceivers newReceivers) {
        Map<String, List<ReceiverRule>> oldReceiverRulesMap = oldReceivers.getReceiverRules().stream()
                .flatMap(
                        receiverRule -> receiverRule.getReceiversAsStrings().stream()
                                .map(receiver -> new ReceiverRule(
                                        ProIcoParser.parseCondition(receiverRule.getCondition()),
                                        receiverRule.getOperation(),
                                        receiver)
                                )

                ).collect(Collectors.groupingBy(ReceiverRule::getFullReceiverRule));

        // Built the same way as the old map, so equal rules on both sides get equal keys.
        Map<String, List<ReceiverRule>> newReceiverRulesMap = newReceivers.getReceiverRules().stream()
                .flatMap(
                        receiverRule -> receiverRule.getReceiversAsStrings().stream()
                                .map(receiver -> new ReceiverRule(
                                        ProIcoParser.parseCondition(receiverRule.getCondition()),
                                        receiverRule.getOperation(),
                                        receiver)
                                )

                ).collect(Collectors.groupingBy(ReceiverRule::getFullReceiverRule));

        // These sets hold only keys found on one side alone. They let the logging methods tell
        // wholly new or removed rules from surplus duplicates.
        Set<String> addedReceiverRules = new HashSet<>();
        Set<String> deletedReceiverRules = new HashSet<>();

        // The union of keys lets each key be visited once, whichever side it comes from. Removals
        // inside the loop touch only the current key.
        Set<String> keys = new HashSet<>(oldReceiverRulesMap.keySet());
        keys.addAll(newReceiverRulesMap.keySet());
        for (String key : keys) {
            // Equal counts on both sides mean nothing changed for this key, so it is dropped from
            // both maps and never logged.
            if (oldReceiverRulesMap.containsKey(key)
                    && newReceiverRulesMap.containsKey(key)
                    && oldReceiverRulesMap.get(key).size() == newReceiverRulesMap.get(key).size()
            ) {
                oldReceiverRulesMap.remove(key);
                newReceiverRulesMap.remove(key);
            } else if (oldReceiverRulesMap.containsKey(key)
                    && newReceiverRulesMap.containsKey(key)
                    && oldReceiverRulesMap.get(key).size() > newReceiverRulesMap.get(key).size()
            ) {
                // When old has more copies, the excess stays in old as deleted duplicates. For
                // example, old 3 and new 1 gives minSize 1, the new entry is removed and old keeps
                // subList(0, 2): two deleted duplicates.
                int minSize = newReceiverRulesMap.get(key).size();
                newReceiverRulesMap.remove(key);
                oldReceiverRulesMap.put(key, oldReceiverRulesMap.get(key).subList(0, oldReceiverRulesMap.get(key).size() - minSize));
            } else if (oldReceiverRulesMap.containsKey(key)
                    && newReceiverRulesMap.containsKey(key)
                    && newReceiverRulesMap.get(key).size() > oldReceiverRulesMap.get(key).size()
            ) {
                // Mirror case: new 2 and old 1 removes the old entry and keeps one surplus copy in
                // new as an added duplicate.
                int minSize = oldReceiverRulesMap.get(key).size();
                oldReceiverRulesMap.remove(key);
                newReceiverRulesMap.put(key, newReceiverRulesMap.get(key).subList(0, newReceiverRulesMap.get(key).size() - minSize));
            } else if (!oldReceiverRulesMap.containsKey(key)) {
                addedReceiverRules.add(key);
            } else if (!newReceiverRulesMap.containsKey(key)) {
                deletedReceiverRules.add(key);
            }
        }
        // After the loop each map holds only unbalanced keys. These are either surplus duplicates
        // or groups present on one side alone, and both logging methods walk the remaining
        // entries.
        String context = "Receivers Routing";
        logChangesForAddedReceiverRules(changeLog, newReceiverRulesMap, addedReceiverRules, context);
        logChangesForDeletedReceiverRules(changeLog, oldReceiverRulesMap, deletedReceiverRules, context);

        // Objects.equals treats null on both sides as unchanged. Any other difference, including
        // null against a value, is logged as a CHANGE with both values.
        String oldNoReceiverReceiver = oldReceivers.getNoReceiverReceiverAsString();
        String newNoReceiverReceiver = newReceivers.getNoReceiverReceiverAsString();
        if (!Objects.equals(oldNoReceiverReceiver, newNoReceiverReceiver)) {
            changeLog.add(
                    TransportChangeLogEntry.createTransportChangeLogEntry(
                            "No receiver receiver",
                            ChangeOperation.CHANGE,
                            oldNoReceiverReceiver,
                            newNoReceiverReceiver,
                            String.format("No receiver receiver is changed from %s to %s", oldNoReceiverReceiver, newNoReceiverReceiver)
                    )
            );
        }
    }

    /**
     * Logs one creation entry per remaining key in the new-side map, using the first ReceiverRule
     * of the group to stand for it.
     */
    private void logChangesForAddedReceiverRules(
            List<TransportChangeLogEntry> changeLog,
            Map<String, List<ReceiverRule>> addedReceiverRulesMap,
            Set<String> addedReceiverRules,
            String context
    ) {
        for (Map.Entry<String, List<ReceiverRule>> addedReceiverRulesEntry : addedReceiverRulesMap.entrySet()) {
            ReceiverRule addedReceiverRule = addedReceiverRulesEntry.getValue().get(0);
            // A key absent from the added set existed on both sides, so its list holds only
            // surplus copies and the count is shown as is.
            boolean processOnlyDuplicates = !addedReceiverRules.contains(addedReceiverRulesEntry.getKey());
            int countOfDuplicates = addedReceiverRulesEntry.getValue().size();
            // For a wholly new group, one element is the rule itself. Three copies give
            // countOfDuplicates 2 and processOnlyDuplicates false, which yields the text "Added
            // receiver rule. Receiver: …".
            if (!processOnlyDuplicates) {
                --countOfDuplicates;
            }
            changeLog.add(
                    TransportChangeLogEntry.createForCreation(
                            context,
                            addedReceiverRule.getChangeContextString(),
                            buildReceiverRuleChangeText(
                                    addedReceiverRule,
                                    "added",
                                    countOfDuplicates,
                                    processOnlyDuplicates
                            )
                    )
            );
        }
    }

    /**
     * Same counting as the added case, applied to the old-side map and logged as deletions.
     */
    private void logChangesForDeletedReceiverRules(
            List<TransportChangeLogEntry> changeLog,
            Map<String, List<ReceiverRule>> deletedReceiverRulesMap,
            Set<String> deletedReceiverRules,
            String context
    ) {
        for (Map.Entry<String, List<ReceiverRule>> deletedReceiverRulesEntry : deletedReceiverRulesMap.entrySet()) {
            ReceiverRule deletedReceiverRule = deletedReceiverRulesEntry.getValue().get(0);
            // True when the key still exists in new. The list then holds only the copies that were
            // removed beyond the new count.
            boolean processOnlyDuplicates = !deletedReceiverRules.contains(deletedReceiverRulesEntry.getKey());
            int countOfDuplicates = deletedReceiverRulesEntry.getValue().size();
            if (!processOnlyDuplicates) {
                --countOfDuplicates;
            }
            changeLog.add(
                    TransportChangeLogEntry.createForDeletion(
                            context,
                            deletedReceiverRule.getChangeContextString(),
                            buildReceiverRuleChangeText(
                                    deletedReceiverRule,
                                    "deleted",
                                    countOfDuplicates,
                                    processOnlyDuplicates
                            )
                    )
            );
        }
    }

    /**
     * Routing blocks are keyed by "receiver: X", so two blocks for one receiver share a key; the
     * duplicates variant of the helper is used for that. The old block's receiver string is passed
     * down, and it equals the new one because the keys match.
     */
    private void logChangesOfReceiverInterfaces(
            List<TransportChangeLogEntry> changeLog,
            List<ReceiverInterfaces> oldReceiverInterfacesList,
            List<ReceiverInterfaces> newReceiverInterfacesList
    ) {
        logChangesOfCollectionsWithKeyDuplicates(
                changeLog,
                oldReceiverInterfacesList,
                newReceiverInterfacesList,
                receiverInterfaces -> String.format("receiver: %s", receiverInterfaces.getReceiver().toString()),
                key -> "Receiver interfaces routing",
                (String key, ReceiverInterfaces receiverInterfaces, String operation) -> buildReceiverInterfacesChangeText(receiverInterfaces, operation),
                (oldReceiverInterfaces, newReceiverInterfaces) -> logChangesOfReceiverInterfaceRules(
                        changeLog,
                        oldReceiverInterfaces.getReceiverInterfaceRule(),
                        newReceiverInterfaces.getReceiverInterfaceRule(),
                        oldReceiverInterfaces.getReceiver().toString()
                )
        );
    }

    /**
     * Rules are keyed by receiver, operation and mapping name, but not by interfaces. Rules that
     * differ only in their interface lists therefore match and are compared in depth.
     */
    private void logChangesOfReceiverInterfaceRules(
            List<TransportChangeLogEntry> changeLog,
            List<IntegratedConfigurationReceiverInterfaceRule> oldReceiverInterfaceRules,
            List<IntegratedConfigurationReceiverInterfaceRule> newReceiverInterfaceRules,
            String receiver
    ) {
        logChangesOfCollectionsWithKeyDuplicates(
                changeLog,
                oldReceiverInterfaceRules,
                newReceiverInterfaceRules,
                receiverInterfaceRule -> getReceiverInterfaceRuleKey(receiverInterfaceRule, receiver),
                key -> "Receiver interface rule",
                (String key, IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule, String operation) ->
                        buildReceiverInterfaceRuleChangeText(receiverInterfaceRule, receiver, operation),
                (oldReceiverInterfaceRule, newReceiverInterfaceRule) -> logChangesOfReceiverInterfaceRule(
                        changeLog,
                        oldReceiverInterfaceRule,
                        newReceiverInterfaceRule,
                        receiver
                )
        );
    }

    /**
     * Compares a matched pair of rules: first their interface lists, then their parsed conditions.
     */
    private void logChangesOfReceiverInterfaceRule(
            List<TransportChangeLogEntry> changeLog,
            IntegratedConfigurationReceiverInterfaceRule oldReceiverInterfaceRule,
            IntegratedConfigurationReceiverInterfaceRule newReceiverInterfaceRule,
            String receiver
    ) {
        // Interfaces are keyed by extracted name, and the callback for matched pairs is empty. An
        // interface kept on both sides adds nothing; only an added or removed name produces text.
        // The text takes operation and mapping from the old rule, which it shares with the new one
        // through the matching key.
        logChangesOfCollections(changeLog,
                oldReceiverInterfaceRule.getInterface(),
                newReceiverInterfaceRule.getInterface(),
                TrackedObject::extractName,
                key -> "Receiver interface",
                (String key, DesignObjectID receiverInterface, String operation) ->
                        buildReceiverInterfaceChangeText(receiverInterface, oldReceiverInterfaceRule, receiver, operation),
                (oldInterface, newInterface) -> {
                }
        );

        // Conditions are parsed before comparing so that equal conditions compare as equal
        // strings. Blankness, not null, decides between added and removed.
        String oldCondition = ProIcoParser.parseCondition(oldReceiverInterfaceRule.getCondition());
        String newCondition = ProIcoParser.parseCondition(newReceiverInterfaceRule.getCondition());

        // The new rule's key is used for the label; it equals the old rule's key since the pair
        // was matched on it.
        String conditionParameterName = String.format("Condition of interface rule for %s", getReceiverInterfaceRuleKey(newReceiverInterfaceRule, receiver));

        // Non-blank old and blank new is a removal. The reverse is an addition. Two differing
        // non-blank values are a change, and equal values log nothing.
        if (StringUtils.isNotBlank(oldCondition) && StringUtils.isBlank(newCondition)) {
            changeLog.add(
                    TransportChangeLogEntry.createForDeletion(
                            conditionParameterName,
                            oldCondition,
                            String.format("%s with value '%s' is removed", conditionParameterName, oldCondition)
                    )
            );
        } else if (StringUtils.isBlank(oldCondition) && StringUtils.isNotBlank(newCondition)) {
            changeLog.add(
                    TransportChangeLogEntry.createForCreation(
                            conditionParameterName,
                            newCondition,
                            String.format("%s with value '%s' is added", conditionParameterName, newCondition)
                    )
            );
        } else if (!Objects.equals(oldCondition, newCondition)) {
            changeLog.add(
                    TransportChangeLogEntry.createForChange(
                            conditionParameterName,
                            oldCondition,
                            newCondition,
                            String.format("%s is changed from '%s' to '%s'", conditionParameterName, oldCondition, newCondition)
                    )
            );
        }
    }

    /**
     * Outbound processings are matched by receiver and receiver interface name. The key itself is
     * passed as its own label, where the other calls pass a fixed label. Added or removed items
     * give text such as "<key> with receiver channel 'C' is added".
     */
    private void logChangesOfOutboundProcessingLists(
            List<TransportChangeLogEntry> changeLog,
            List<OutboundProcessing> oldOutboundProcessingList,
            List<OutboundProcessing> newOutboundProcessingList
    ) {
        String outboundProcessingCreatedOrDeletedLogTemplate = "%s with receiver channel '%s' is %s";
        logChangesOfCollections(
                changeLog,
                oldOutboundProcessingList,
                newOutboundProcessingList,
                this::getOutboundProcessingKey,
                UnaryOperator.identity(),
                (String outboundProcessingKey, OutboundProcessing outboundProcessing, String operation) -> String.format(
                        outboundProcessingCreatedOrDeletedLogTemplate,
                        getOutboundProcessingKey(outboundProcessing),
                        outboundProcessing.getCommunicationChannel(),
                        operation
                ),
                (oldOutboundProcessing, newOutboundProcessing) -> logChangesOfOutboundProcessing(
                        changeLog,
                        oldOutboundProcessing,
                        newOutboundProcessing
                )
        );
    }

    /**
     * Compares one matched pair. The communication channel and header mapping are dereferenced
     * without null checks on both sides.
     */
    private void logChangesOfOutboundProcessing(
            List<TransportChangeLogEntry> changeLog,
            OutboundProcessing oldOutboundProcessing,
            OutboundProcessing newOutboundProcessing
    ) {
        // The label prefix comes from the old side; it equals the new key because the pair was
        // matched on it.
        String outboundProcessingKey = getOutboundProcessingKey(oldOutboundProcessing);
        logChangesOfStringValue(
                changeLog,
                String.format("%s > receiver channel", outboundProcessingKey),
                oldOutboundProcessing.getCommunicationChannel().toString(),
                newOutboundProcessing.getCommunicationChannel().toString()
        );

        // Same property comparison as on the inbound side: keyed by name and compared on value
        // type and then value, with labels scoped to this outbound processing.
        logChangesOfCollections(
                changeLog,
                String.format("%s > adapter specific attribute", outboundProcessingKey),
                oldOutboundProcessing.getAdapterSpecificAttribute(),
                newOutboundProcessing.getAdapterSpecificAttribute(),
                this::getGenericPropertyKey,
                Arrays.asList(this::getGenericPropertyValueType, this::getGenericPropertyValue)
        );
        logChangesOfCollections(
                changeLog,
                String.format("%s > adapter specific table attribute", outboundProcessingKey),
                oldOutboundProcessing.getAdapterSpecificTableAttribute(),
                newOutboundProcessing.getAdapterSpecificTableAttribute(),
                this::getGenericPropertyTableKey,
                this::getGenericPropertyTableValue
        );

        // Header mapping parties are reduced to component names before comparing, so only a change
        // of component name is logged.
        logChangesOfStringValue(
                changeLog,
                String.format("%s > header mapping sender", outboundProcessingKey),
                ProIcoParser.getComponentName(oldOutboundProcessing.getHeaderMapping().getSender()),
                ProIcoParser.getComponentName(newOutboundProcessing.getHeaderMapping().getSender())
        );
        logChangesOfStringValue(
                changeLog,
                String.format("%s > header mapping receiver", outboundProcessingKey),
                ProIcoParser.getComponentName(oldOutboundProcessing.getHeaderMapping().getReceiver()),
                ProIcoParser.getComponentName(newOutboundProcessing.getHeaderMapping().getReceiver())
        );
    }

    /**
     * Example: operation "deleted", processOnlyDuplicates true, count 2, receiver R and condition
     * C give "Deleted 2 duplicated receiver rules. Receiver: R, condition: C". With
     * processOnlyDuplicates false the count is not shown at all.
     */
    private String buildReceiverRuleChangeText(ReceiverRule receiverRule, String operation, int countOfDuplicates,
            boolean processOnlyDuplicates) {
        StringBuilder text = new StringBuilder(StringUtils.capitalize(operation));
        if (processOnlyDuplicates && countOfDuplicates == 1) {
            text.append(" duplicated receiver rule.");
        } else if (processOnlyDuplicates && countOfDuplicates > 1) {
            text.append(" ").append(countOfDuplicates);
            text.append(" duplicated receiver rules.");
        } else {
            text.append(" receiver rule.");
        }
        text.append(String.format(" Receiver: %s", receiverRule.getReceiver()));
        if (StringUtils.isNotBlank(receiverRule.getCondition())) {
            text.append(String.format(", condition: %s", receiverRule.getCondition()));
        }
        if (StringUtils.isNotBlank(receiverRule.getOperation())) {
            text.append(String.format(", operation: %s", receiverRule.getOperation()));
        }
        return text.toString();
    }

    /**
     * The plural "s" is added only for sizes above one, so 1 gives "(1 rule)", 2 gives "(2 rules)"
     * and 0 gives "(0 rule)".
     */
    private String buildReceiverInterfacesChangeText(ReceiverInterfaces receiverInterfaces, String operation) {
        StringBuilder text = new StringBuilder(String.format(
                "%s receiver interfaces routing (%d rule%s) for receiver: %s",
                StringUtils.capitalize(operation),
                receiverInterfaces.getReceiverInterfaceRule().size(),
                receiverInterfaces.getReceiverInterfaceRule().size() > 1 ? "s" : "",
                receiverInterfaces.getReceiver().toString()
                )
        );
        return text.toString();
    }

    /**
     * Prefixes the full rule description with the capitalised operation, for example "Added
     * receiver interface rule. Receiver: …".
     */
    private String buildReceiverInterfaceRuleChangeText(
            IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule,
            String receiver,
            String operation
    ) {
        return String.format(
                "%s receiver interface rule. %s",
                StringUtils.capitalize(operation),
                StringUtils.capitalize(receiverInterfaceRuleToString(receiverInterfaceRule, receiver))
        );
    }

    /**
     * Builds the matching key: receiver, plus operation and mapping name when present. Example:
     * receiver R, operation op and no mapping give "receiver: R, operation: op". Interfaces are
     * left out so that changing them keeps the rule matched.
     */
    private String getReceiverInterfaceRuleKey(IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule, String receiver) {
        StringBuilder text = new StringBuilder();
        text.append("receiver: ").append(receiver);
        if (StringUtils.isNotBlank(receiverInterfaceRule.getOperation())) {
            text.append(String.format(", operation: %s", receiverInterfaceRule.getOperation()));
        }
        if (receiverInterfaceRule.getMapping() != null) {
            text.append(String.format(", mapping: %s", TrackedObject.extractName(receiverInterfaceRule.getMapping())));
        }
        return text.toString();
    }

    /**
     * Same prefix as the key, plus the interfaces. More than one interface is listed in brackets;
     * otherwise the first is read with get(0), which throws on an empty list.
     */
    private String receiverInterfaceRuleToString(IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule, String receiver) {
        StringBuilder text = new StringBuilder();
        text.append("receiver: ").append(receiver);
        if (StringUtils.isNotBlank(receiverInterfaceRule.getOperation())) {
            text.append(String.format(", operation: %s", receiverInterfaceRule.getOperation()));
        }
        if (receiverInterfaceRule.getMapping() != null) {
            text.append(String.format(", mapping: %s", TrackedObject.extractName(receiverInterfaceRule.getMapping())));
        }
        if (receiverInterfaceRule.getInterface().size() > 1) {
            text.append(String.format(
                    ", interfaces: [%s]",
                    receiverInterfaceRule.getInterface().stream()
                            .map(TrackedObject::extractName)
                            .collect(Collectors.joining(", "))
            ));
        } else {
            text.append(String.format(", interface: %s", TrackedObject.extractName(receiverInterfaceRule.getInterface().get(0))));
        }
        return text.toString();
    }

    private String buildReceiverInterfaceChangeText(
            DesignObjectID interfaceId,
            IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule,
            String receiver,
            String operation
    ) {
        StringBuilder text = new StringBuilder(StringUtils.capitalize(operation))
                .append(String.format(" interface %s to receiver interface rule. Receiver: %s", TrackedObject.extractName(interfaceId), receiver));
        if (StringUtils.isNotBlank(receiverInterfaceRule.getOperation())) {
            text.append(String.format(", operation: %s", receiverInterfaceRule.getOperation()));
        }
        if (receiverInterfaceRule.getMapping() != null) {
            text.append(String.format(", mapping: %s", TrackedObject.extractName(receiverInterfaceRule.getMapping())));
        }
        return text.toString();
    }

    private String getOutboundProcessingKey(OutboundProcessing outboundProcessing) {
        return String.format(
                "Outbound Processing for receiver '%s' and receiver interface '%s'",
                outboundProcessing.getReceiver(),
                TrackedObject.extractName(outboundProcessing.getReceiverInterface())
        );
    }

    /**
     * One receiver of a routing rule, with that rule's parsed condition and operation. Grouping
     * uses the string from getFullReceiverRule; equals and hashCode give value equality on all
     * three fields.
     */
    private static class ReceiverRule {

        private final String condition;
        private final String operation;
        private final String receiver;

        /**
         * Example: operation op, condition c and receiver R give "op|c|R". Condition only gives
         * "c|R". With a blank condition the operation is formatted as is, so a null operation
         * gives "null|R".
         */
        public String getFullReceiverRule() {
            if (StringUtils.isNotBlank(condition) && StringUtils.isNotBlank(operation)) {
                return String.format("%s|%s|%s", operation, condition, receiver);
            } else if (StringUtils.isNotBlank(condition)) {
                return String.format("%s|%s", condition, receiver);
            } else {
                return String.format("%s|%s", operation, receiver);
            }
        }

        /**
         * The condition takes precedence over the operation, so only one of them appears. With
         * neither, the bare receiver is returned.
         */
        public String getChangeContextString() {
            if (StringUtils.isNotBlank(condition)) {
                return String.format("receiver: %s, condition: %s", receiver, condition);
            } else if (StringUtils.isNotBlank(operation)) {
                return String.format("receiver: %s, operation: %s", receiver, operation);
            }

            return receiver;
        }

        public ReceiverRule(final String condition, final String operation, final String receiver) {
            this.condition = condition;
            this.operation = operation;
            this.receiver = receiver;
        }

        public String getCondition() {
            return this.condition;
        }

        public String getOperation() {
            return this.operation;
        }

        public String getReceiver() {
            return this.receiver;
        }

        /**
         * Compares condition, operation and receiver null-safely, in that order. canEqual keeps
         * the comparison symmetric when subclasses are involved.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ReceiverRule)) return false;
            final ReceiverRule other = (ReceiverRule) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$condition = this.getCondition();
            final Object other$condition = other.getCondition();
            if (
                    this$condition == null ?
                            other$condition != null
                            : !this$condition.equals(other$condition)
            ) {
                return false;
            }
            final Object this$operation = this.getOperation();
            final Object other$operation = other.getOperation();
            if (
                    this$operation == null ?
                            other$operation != null
                            : !this$operation.equals(other$operation)
            ) {
                return false;
            }
            final Object this$receiver = this.getReceiver();
            final Object other$receiver = other.getReceiver();
            if (
                    this$receiver == null ?
                            other$receiver != null
                            : !this$receiver.equals(other$receiver)
            ) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ReceiverRule;
        }

        /**
         * Combines the same three fields with multiplier 59, using 43 for null. Objects equal
         * under equals therefore get equal hashes.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $condition = this.getCondition();
            result = result * PRIME + ($condition == null ? 43 : $condition.hashCode());
            final Object $operation = this.getOperation();
            result = result * PRIME + ($operation == null ? 43 : $operation.hashCode());
            final Object $receiver = this.getReceiver();
            result = result * PRIME + ($receiver == null ? 43 : $receiver.hashCode());
            return result;
        }

    }

    /**
     * Returns a new builder each time; its fields start as null.
     */
    public static IntegratedConfigurationComparatorBuilder builder() {
        return new IntegratedConfigurationComparatorBuilder();
    }


    /**
     * Any field left unset stays null. An unset configuration is therefore treated as a creation
     * or deletion. build can be called more than once, and each call makes a new comparator from
     * the current values.
     */
    public static class IntegratedConfigurationComparatorBuilder {
        private ChangeScope changeScope;
        private CommonIntegratedConfiguration oldIntegratedConfiguration;
        private CommonIntegratedConfiguration newIntegratedConfiguration;

        IntegratedConfigurationComparatorBuilder() {
        }

        public IntegratedConfigurationComparator.IntegratedConfigurationComparatorBuilder changeScope(final ChangeScope changeScope) {
            this.changeScope = changeScope;
            return this;
        }

        public IntegratedConfigurationComparator.IntegratedConfigurationComparatorBuilder oldIntegratedConfiguration(final CommonIntegratedConfiguration oldIntegratedConfiguration) {
            this.oldIntegratedConfiguration = oldIntegratedConfiguration;
            return this;
        }

        public IntegratedConfigurationComparator.IntegratedConfigurationComparatorBuilder newIntegratedConfiguration(final CommonIntegratedConfiguration newIntegratedConfiguration) {
            this.newIntegratedConfiguration = newIntegratedConfiguration;
            return this;
        }

        public IntegratedConfigurationComparator build() {
            return new IntegratedConfigurationComparator(this.changeScope, this.oldIntegratedConfiguration, this.newIntegratedConfiguration);
        }

        /**
         * Lists all three builder fields through their own toString output.
         */
        @Override
        public String toString() {
            return "IntegratedConfigurationComparator.IntegratedConfigurationComparatorBuilder(changeScope=" + this.changeScope + ", oldIntegratedConfiguration=" + this.oldIntegratedConfiguration + ", newIntegratedConfiguration=" + this.newIntegratedConfiguration + ")";
        }

    }
}
