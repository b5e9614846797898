/*
 * Two int options for XML modification that Jackson builds from JSON through the Lombok builder,
 * read through getters and compared by value.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@Builder
@JsonDeserialize(builder = XmlModifier.XmlModifierBuilder.class)
public class XmlModifier {
    /**
     * These fields are not final, but no setters are generated, so values stay as built; a
     * property missing from the JSON leaves 0.
     */
    private int removeExternalDTDs;
    private int removeXmlDeclaration;

    @JsonPOJOBuilder(withPrefix = "")
    public static class XmlModifierBuilder {

    }
}
