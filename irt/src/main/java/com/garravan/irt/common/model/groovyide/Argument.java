package com.garravan.irt.common.model.groovyide;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An argument of a Groovy function: its declared type, its name, the category of the type and the
 * value a script test case or a run gives it.
 */
@Data
@NoArgsConstructor
public class Argument implements Serializable {

    private String type;

    private String name;

    private ArgumentCategory category;

    private Object value;

    /**
     * What an argument is to a script or a mapping function: the message of a script step, an
     * array of values, the output of a mapping function, the mapping context, or a single value.
     */
    public enum ArgumentCategory {
        MESSAGE,
        ARRAY,
        OUTPUT,
        MAPPING_CONTEXT,
        VALUE;

        public static ArgumentCategory getCategory(String argumentType) {
            if ("Message".equals(argumentType)) {
                return MESSAGE;
            }
            if (argumentType != null && argumentType.endsWith("[]")) {
                return ARRAY;
            }
            if ("Output".equals(argumentType)) {
                return OUTPUT;
            }
            if ("MappingContext".equals(argumentType)) {
                return MAPPING_CONTEXT;
            }
            return VALUE;
        }
    }
}
