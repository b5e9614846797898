/*
 * Filter settings, an XPath result type plus a wrapContent string, that Jackson builds from JSON
 * through the Lombok builder.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = Filter.FilterBuilder.class)
public class Filter {
    private final FilterXPathType xpathType;
    private final String wrapContent;

    /**
     * With the empty prefix, JSON properties xpathType and wrapContent map directly to the Lombok
     * builder methods of the same names.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class FilterBuilder {

    }
}
