/*
 * Kinds of integration object, each keyed by a short title. Substring search, exact lookup and the
 * JSON object form all go through the short title, while the JSON string form uses the constant
 * name.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum IntegrationObjectType {
    ICO("ICO"),
    SENDER_AGREEMENT("SA"),
    RECEIVER_AGREEMENT("RA"),
    IFLOW("IFLOW"),
    RECEIVER_DETERMINATION("RD"),
    CHAIN("CHAIN");

    private String shortTitle;

    IntegrationObjectType(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    /**
     * Blank input returns null rather than an empty list. Otherwise it collects, in declaration
     * order, every constant whose short title contains the text ignoring case. For example, "a"
     * gives SENDER_AGREEMENT, RECEIVER_AGREEMENT and CHAIN.
     */
    public static List<IntegrationObjectType> convertFromPartOfShortTitle(String partOfShortTitle) {
        if (StringUtils.isBlank(partOfShortTitle)) {
            return null;
        }
        List<IntegrationObjectType> enumElements = new ArrayList<>();
        for (IntegrationObjectType integrationObjectType : IntegrationObjectType.values()) {
            if (StringUtils.containsIgnoreCase(integrationObjectType.shortTitle, partOfShortTitle)) {
                enumElements.add(integrationObjectType);
            }
        }
        return enumElements;
    }

    /**
     * Exact, case-sensitive match, so "ra" fails. Unlike the JSON reader, an unknown title throws
     * instead of returning null.
     */
    public static IntegrationObjectType fromShortTitle(String shortTitle) {
        for (IntegrationObjectType integrationObjectType : IntegrationObjectType.values()) {
            if (integrationObjectType.getShortTitle().equals(shortTitle)) {
                return integrationObjectType;
            }
        }
        throw new IllegalArgumentException("IntegrationObjectType with short name '" + shortTitle + "' doesn't exist!");
    }

    @JsonCreator
    public static IntegrationObjectType fromValue(final JsonNode jsonNode) {
        // String nodes compare with the constant name, e.g. "RECEIVER_AGREEMENT"; object nodes
        // compare their "shortTitle" field, e.g. "RA". Unmatched input gives null.
        for (IntegrationObjectType type : IntegrationObjectType.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (type.name().equals(jsonNode.asText())) {
                        return type;
                    }
                    break;
                case OBJECT:
                    if (type.shortTitle.equals(jsonNode.get("shortTitle").asText())) {
                        return type;
                    }
                    break;
                default:
                    // do nothing
            }
        }
        return null;
    }
}
