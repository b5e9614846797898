/*
 * Describes a repository object that Lombok's builder constructs and Jackson deserializes through
 * the same builder, using unprefixed method names. Equality ignores xmlPayloadNs and
 * linkedObjects.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

import java.util.List;

@Builder
@Data
@JsonDeserialize(builder = ESRObject.ESRObjectBuilder.class)
public class ESRObject {

    private final String objectId;
    private final String swcId;
    private final String swcName;
    private final String namespace;
    @EqualsAndHashCode.Exclude
    private final String xmlPayloadNs;
    /**
     * This is the only mutable field, and it still counts in equals and hashCode.
     */
    @Setter
    private String name;
    private final TrackedObjectType objectType;
    @EqualsAndHashCode.Exclude
    private final List<ESRObject> linkedObjects;

    /**
     * Joins the parts with pipes, for example "A|urn:x|7".
     */
    public String getFullName() {
        return String.format("%s|%s|%s", name, namespace, swcId);
    }

    /**
     * Falls back to namespace when no payload namespace was set.
     */
    public String getXmlPayloadNsOrNamespace() {
        if (xmlPayloadNs == null) {
            return namespace;
        }
        return xmlPayloadNs;
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class ESRObjectBuilder {
    }

}
