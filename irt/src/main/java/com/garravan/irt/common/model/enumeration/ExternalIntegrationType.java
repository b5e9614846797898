/*
 * Integration channel kinds that Jackson writes as objects holding a display label and reads back
 * from either the constant name or that label.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonNode;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ExternalIntegrationType {

    HTTP("HTTP(S)"), EMAIL("Email");

    /**
     * Display label such as "HTTP(S)"; the built-in name() still returns the constant identifier,
     * and the JSON reader uses both.
     */
    private String name;

    ExternalIntegrationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @JsonCreator
    public static ExternalIntegrationType fromValue(final JsonNode jsonNode) {
        // A string node must equal the identifier, e.g. "HTTP"; an object node's "name" field must
        // equal the label, e.g. "HTTP(S)". Any other node type returns null, and an object lacking
        // "name" throws NullPointerException.
        for (ExternalIntegrationType externalIntegrationType : ExternalIntegrationType.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (externalIntegrationType.name().equals(jsonNode.asText())) {
                        return externalIntegrationType;
                    }
                    break;
                case OBJECT:
                    if (externalIntegrationType.name.equals(jsonNode.get("name").asText())) {
                        return externalIntegrationType;
                    }
                    break;
                default:
                    // do nothing
            }
        }
        return null;
    }
}
