/*
 * Flattens receiver-determination and interface-determination rule objects into pipe-separated
 * strings. Each public parse method walks its rules and renders the rule's condition once through
 * parseCondition, which descends through parseAtomicConditions, parseAtomicCondition and
 * parseExtractor. It then pairs that condition with every receiver or interface using the
 * getXFullName formatters. Results go into HashSets, so identical strings collapse into one and
 * order is not kept. All members are static and share only the constant operator table.
 */
package com.garravan.irt.common.model.util;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.irt.common.model.TrackedObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.trim;

public class ProIcoParser {

    /**
     * Maps operator codes to display symbols. An operator missing from the map renders as an empty
     * string, so "a EQ b" becomes "a = b" but an unknown operator yields "a  b" with two inner
     * spaces, because trim only strips the ends.
     */
    private static final Map<String, String> OPERATOR_NAME_TO_SYMBOL_MAP;

    static {
        OPERATOR_NAME_TO_SYMBOL_MAP = new HashMap<>();

        OPERATOR_NAME_TO_SYMBOL_MAP.put("EQ", "=");
        OPERATOR_NAME_TO_SYMBOL_MAP.put("NE", "≠");
        OPERATOR_NAME_TO_SYMBOL_MAP.put("CP", "≈");
        OPERATOR_NAME_TO_SYMBOL_MAP.put("EX", "EX");
    }

    private ProIcoParser() {
    }

    /**
     * Each rule's receivers are rendered through getComponentName. Example: party P, component C
     * and condition "x = 1" give "P|C|x = 1". A receiver with neither party nor component gives
     * "|x = 1".
     */
    public static Set<String> parseReceiverRulesToStrings(Receivers750 receivers) {
        Set<String> parsedReceiverRules = new HashSet<>();
        receivers.getReceiverRule().forEach(determinationRule -> {
            String condition = parseCondition(determinationRule.getCondition());
            parsedReceiverRules.addAll(
                determinationRule.getReceiver().stream()
                    .map(receiver -> getReceiverRuleFullName(getComponentName(receiver), condition))
                    .collect(Collectors.toSet())
            );
        });
        return parsedReceiverRules;
    }

    /**
     * Unlike the Receivers750 overload, receivers are rendered with toString, so the text before
     * the last pipe is whatever that type prints.
     */
    public static Set<String> parseReceiverRulesToStrings(Receivers receivers) {
        Set<String> parsedReceiverRules = new HashSet<>();
        receivers.getReceiverRule().forEach(receiverRule -> {
            String condition = parseCondition(receiverRule.getCondition());
            parsedReceiverRules.addAll(
                receiverRule.getReceiver().stream().map(receiver -> getReceiverRuleFullName(receiver.toString(), condition)).collect(Collectors.toSet())
            );
        });
        return parsedReceiverRules;
    }

    /**
     * Yields one "receiver|interface|condition|mapping" string per interface of each rule. The
     * condition and mapping name are computed once per rule and shared by its interfaces. A rule
     * with an empty interface list contributes nothing.
     */
    public static Set<String> parseReceiverInterfaceRulesToStrings(List<ReceiverInterfaces> receiverInterfaces) {
        Set<String> parsedReceiverInterfaceRules = new HashSet<>();
        receiverInterfaces.forEach(receiverInterface -> {
            String receiverName = receiverInterface.getReceiver().toString();
            receiverInterface.getReceiverInterfaceRule().forEach(rule -> {
                String condition = parseCondition(rule.getCondition());
                String mapping = TrackedObject.extractName(rule.getMapping());
                parsedReceiverInterfaceRules.addAll(
                    rule.getInterface().stream()
                        .map(designObjectID -> getInterfaceRuleFullName(receiverName, TrackedObject.extractName(designObjectID), condition, mapping))
                        .collect(Collectors.toSet())
                );
            });
        });
        return parsedReceiverInterfaceRules;
    }

    /**
     * Returns "" only when both parts are null. Otherwise a missing side becomes empty, so party
     * null and component C give "|C".
     */
    public static String getComponentName(CommunicationPartnerExtractor communicationPartnerExtractor) {
        if (communicationPartnerExtractor.getCommunicationParty() == null && communicationPartnerExtractor.getCommunicationComponent() == null) {
            return "";
        }
        return String.format(
            "%s|%s",
            communicationPartnerExtractor.getCommunicationParty() != null ? communicationPartnerExtractor.getCommunicationParty().getValue() : "",
            communicationPartnerExtractor.getCommunicationComponent() != null ? communicationPartnerExtractor.getCommunicationComponent().getValue() : ""
        );
    }

    public static String getInterfaceRuleFullName(String name, String condition, String mapping) {
        return String.format("%s|%s|%s", name, condition, mapping);
    }

    public static String getInterfaceRuleFullName(String receiverName, String interfaceName, String condition, String mapping) {
        return String.format("%s|%s|%s|%s", receiverName, interfaceName, condition, mapping);
    }

    public static String getReceiverRuleFullName(String name, String condition) {
        return String.format("%s|%s", name, condition);
    }

    /**
     * Joins the receiver's toString and the extracted interface name, giving "receiver|interface".
     */
    public static String getReceiverAndInterfaceStringFromOutboundProcessing(OutboundProcessing outboundProcessing) {
        return String.format(
            "%s|%s",
            outboundProcessing.getReceiver().toString(),
            TrackedObject.extractName(outboundProcessing.getReceiverInterface())
        );
    }

    /**
     * A null condition yields "". Blocks are joined by " OR " and the atomic conditions inside a
     * block by " AND ", without parentheses. Example: blocks [[x=1, y=2], [z≠3]] give "x = 1 AND y
     * = 2 OR z ≠ 3".
     */
    public static String parseCondition(Condition condition) {
        if (condition == null) {
            return "";
        }
        return trim(
            condition.getAtomicConditionBlock().stream()
                .map(atomicConditionBlock -> parseAtomicConditions(atomicConditionBlock.getAtomicCondition()))
                .collect(Collectors.joining(" OR "))
        );
    }

    private static String parseAtomicConditions(List<AtomicCondition> atomicConditions) {
        return trim(
            atomicConditions.stream()
                .map(ProIcoParser::parseAtomicCondition)
                .collect(Collectors.joining(" AND "))
        );
    }

    /**
     * Renders "left op right". If an extractor renders empty, trim drops the outer space.
     */
    private static String parseAtomicCondition(AtomicCondition atomicCondition) {
        return trim(String.format(
            "%s %s %s",
            parseExtractor(atomicCondition.getLeftExtractor()),
            OPERATOR_NAME_TO_SYMBOL_MAP.getOrDefault(atomicCondition.getOperator(), ""),
            parseExtractor(atomicCondition.getRightExtractor())
        ));
    }

    /**
     * X_PATH and CONSTANT use the raw value, and context-object types use "name|namespace". A
     * header field uses "name|namespace" only when its name is non-blank, and otherwise its value.
     * Any other type throws IllegalArgumentException, which propagates out of every public parse
     * method.
     */
    private static String parseExtractor(Extractor extractor) {
        switch (extractor.getTypeID()) {
            case X_PATH:
            case CONSTANT:
                return trim(extractor.getValue());
            case MESSAGE_HEADER_FIELD:
                if (isNotBlank(extractor.getContextObjectName())) {
                    return trim(String.format("%s|%s", extractor.getContextObjectName(), extractor.getContextObjectNamespace()));
                }
                return trim(extractor.getValue());
            case CONTEXT_OBJECT:
            case TECHNICAL_CONTEXT_OBJECT:
                return trim(String.format("%s|%s", extractor.getContextObjectName(), extractor.getContextObjectNamespace()));
            default:
                throw new IllegalArgumentException("Unexpected extractor type id: " + extractor.getTypeID());
        }
    }

}
