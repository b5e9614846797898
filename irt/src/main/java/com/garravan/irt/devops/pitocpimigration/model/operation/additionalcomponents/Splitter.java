/*
 * Splitter settings, an expression type and the split expression text, that Jackson builds from
 * JSON through the builder and that stay unchanged afterwards.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = Splitter.SplitterBuilder.class)
public class Splitter {
    private final SplitterExpressionType expressionType;
    private final String splitExprValue;

    /**
     * Without the empty prefix, Jackson would look for withExpressionType-style methods, which
     * Lombok does not generate.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class SplitterBuilder {

    }
}
