/*
 * Immutable value object for a content modifier that Jackson builds from JSON through its Lombok
 * builder, with getters, equality and toString added by @Data.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = ContentModifier.ContentModifierBuilder.class)
public class ContentModifier {
    private final ContentModifierBodyType bodyType;
    private final String propertyTable;
    private final String headerTable;
    private final String wrapContent;

    /**
     * The empty prefix makes Jackson call builder methods named bodyType, propertyTable and so on,
     * which is how Lombok names them.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class ContentModifierBuilder {
        
    }
}
