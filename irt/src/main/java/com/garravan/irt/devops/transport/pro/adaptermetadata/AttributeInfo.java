/*
 * Holds the display details of one adapter attribute, namely its GUI path, usage, data type and
 * allowed values, and renders them as a multi-line text block.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttributeInfo implements Serializable {

    private String guiContext;

    private String usage;

    private String dataType;

    private List<FixedValue> possibleValues;

    /**
     * Swaps a null list, which the builder or the no-args constructor leaves when the field is
     * unset, for an empty mutable list, so callers and getAsString get a list rather than null.
     */
    public List<FixedValue> getPossibleValues() {
        if (possibleValues == null) {
            possibleValues = new ArrayList<>();
        }
        return possibleValues;
    }

    /**
     * Example: one value with key A and description Alpha adds a last line reading Possible
     * values: [A (Alpha)], and with no values that line is left out.
     */
    public String getAsString() {
        String possibleValuesAsString = "";
        if (!getPossibleValues().isEmpty()) {
            possibleValuesAsString = String.format(
                    "\nPossible values: [%s]",
                    possibleValues.stream()
                            .map(fixedValue -> String.format("%s (%s)", fixedValue.getKey(), fixedValue.getDescription()))
                            .collect(
                                    Collectors.joining(", ")
                            )
            );
        }
        return String.format(
                "GUI context: %s\n" +
                        "Usage: %s\n" +
                        "Data Type: %s" +
                        "%s",
                guiContext,
                usage,
                dataType,
                possibleValuesAsString
        );
    }
}
