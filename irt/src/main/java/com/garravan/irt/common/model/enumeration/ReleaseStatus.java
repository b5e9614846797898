/*
 * Two release states, each with a display name, that Jackson writes as objects and reads back from
 * several JSON forms.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonNode;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ReleaseStatus {
    DRAFT("Draft"), RELEASED("Released");

    /**
     * Not to be confused with name(): name() returns the constant, such as "DRAFT", while this
     * field holds "Draft".
     */
    private String name;

    ReleaseStatus(String name) {
        this.name = name;
    }

    /**
     * A string must equal the constant name; an object is matched by id when it has one, else by
     * name, so {"id":"DRAFT","name":"Released"} gives DRAFT. No match, or another node type,
     * returns null.
     */
    @JsonCreator
    public static ReleaseStatus fromValue(final JsonNode jsonNode) {
        for (ReleaseStatus releaseStatus : values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (releaseStatus.name().equals(jsonNode.asText())) {
                        return releaseStatus;
                    }
                    break;
                case OBJECT:
                    if (jsonNode.has("id")) {
                        if (releaseStatus.getId().equals(jsonNode.get("id").asText())) {
                            return releaseStatus;
                        }
                    } else if (jsonNode.has("name")) {
                        if (releaseStatus.name.equals(jsonNode.get("name").asText())) {
                            return releaseStatus;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    public String getId() {
        return name();
    }

    public String getName() {
        return name;
    }
}
