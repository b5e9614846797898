/*
 * Unit tests of payload anonymisation built without Spring. They cover anonymizeXmlMessage on an
 * XML order, the number notations of the multiply functions, parsing of the variables file, and
 * the rule on deprecated mapping functions.
 */
package com.garravan.irt.testing.anonymization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;
import com.garravan.irt.common.model.util.MessageMappingFunctionUtils;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.common.util.IrtUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;
import org.junit.jupiter.api.Test;

/** The anonymisation rules (J18 variables and the mapping functions applied to a payload's elements). */
class AnonymizationRulesTest {

    /**
     * All four collaborators are null. The XML anonymisation exercised here runs without them.
     */
    private final MessageAnonymizationService anonymization = new MessageAnonymizationService(null, null, null, null);

    /**
     * A template fills in a choice of its variable; an unknown variable, and a path to an element
     * with children, are reported and leave the element's value.
     */
    @Test
    void elementsOfAPayloadAreAnonymizedAndProblemsReported() {
        // Item has a child element, so mapping it is refused, while Qty beneath it is still
        // multiplied: 2 × 3 = 6.
        String order = "<Order><Customer>Jane Doe</Customer><City>Cologne</City><Item><Qty>2</Qty></Item></Order>";
        // In "${name} ?-##" the name is one of the comma-separated choices Max or Erika, ? becomes
        // an uppercase letter and each # a digit, as the regex below expects. ${town} has no
        // variable and stays literal.
        MutablePair<byte[], List<String>> result = anonymization.anonymizeXmlMessage(order.getBytes(StandardCharsets.UTF_8), List.of(
                mapping("/Order/Customer", MessageMappingFunctions.GENERATE_VALUE_FROM_TEMPLATE, "${name} ?-##"),
                mapping("/Order/City", MessageMappingFunctions.GENERATE_VALUE_FROM_TEMPLATE, "${town}"),
                mapping("/Order/Item", MessageMappingFunctions.MULTIPLY_BY_INTEGER, "3"),
                mapping("/Order/Item/Qty", MessageMappingFunctions.MULTIPLY_BY_INTEGER, "3")),
            Map.of("name", "Max, Erika"));

        assertThat(new String(result.getLeft(), StandardCharsets.UTF_8))
            .matches("(?s).*<Customer>(Max|Erika) [A-Z]-[0-9]{2}</Customer><City>\\$\\{town}</City><Item><Qty>6</Qty></Item>.*");
        // Exactly two errors: the unknown variable and the element with children. Customer and Qty
        // add none.
        assertThat(result.getRight()).hasSize(2)
            .anySatisfy(error -> assertThat(error).contains("'town' didn't found"))
            .anySatisfy(error -> assertThat(error).contains("/Order/Item because it contains child element"));
    }

    /** A number keeps its notation (integer, decimal point, decimal comma); a value that is no number stays, with an error. */
    @Test
    void numbersAreMultipliedInTheirOwnNotation() {
        // 12 × 3 gives the integer 36, 2.5 × 2 keeps the point as 5.0, and 1,5 × 2 keeps the comma
        // as 3,0.
        assertThat(MessageMappingFunctionUtils.applyMappingFunction("12", MessageMappingFunctions.MULTIPLY_BY_INTEGER, List.of("3")).getLeft()).isEqualTo("36");
        assertThat(MessageMappingFunctionUtils.applyMappingFunction("2.5", MessageMappingFunctions.MULTIPLY_BY_INTEGER, List.of("2")).getLeft()).isEqualTo("5.0");
        assertThat(MessageMappingFunctionUtils.applyMappingFunction("1,5", MessageMappingFunctions.MULTIPLY_BY_INTEGER, List.of("2")).getLeft()).isEqualTo("3,0");
        // With the range 1,5 to 1,5 the random factor is fixed at 1.5, so 10.0 gives 15. With the
        // third parameter 2 the result shows two decimal places.
        assertThat(MessageMappingFunctionUtils.applyMappingFunction("10.0", MessageMappingFunctions.MULTIPLY_BY_RANDOM_VALUE_FROM_RANGE,
            new ArrayList<>(List.of("1,5", "1,5", "2"))).getLeft()).isEqualTo("15.00");

        // The value is returned unchanged on the left, and the error text is on the right.
        MutablePair<String, String> notANumber = MessageMappingFunctionUtils.applyMappingFunction("n/a", MessageMappingFunctions.MULTIPLY_BY_INTEGER, List.of("3"));
        assertThat(notANumber.getLeft()).isEqualTo("n/a");
        assertThat(notANumber.getRight()).contains("parameters must be integer");
    }

    /** A variables file holds one "name;value" a line; blank lines are skipped, other entry counts and blank names refused. */
    @Test
    void variablesFileIsReadLineByLine() {
        // The blank line is skipped, and the value is split only on ";", so "Max, Erika" stays
        // whole.
        assertThat(IrtUtils.parseAnonymizationVariables("name;Max, Erika\n\ncity;Bonn\n".getBytes(StandardCharsets.UTF_8)))
            .containsExactlyInAnyOrderEntriesOf(Map.of("name", "Max, Erika", "city", "Bonn"));
        assertThatThrownBy(() -> IrtUtils.parseAnonymizationVariables("name;Max\ncity;Bonn;Cologne\n".getBytes(StandardCharsets.UTF_8)))
            .hasMessageContaining("Line 2 contains wrong count of entries. Expected: 2. Actual: 3");
        // A name of only a space counts as blank.
        assertThatThrownBy(() -> IrtUtils.parseAnonymizationVariables(" ;Bonn".getBytes(StandardCharsets.UTF_8)))
            .hasMessageContaining("Line 1 contains wrong variable name");
    }

    /** An object's mapping may keep its deprecated functions but not add one. */
    @Test
    void deprecatedFunctionsMayBeKeptButNotAdded() {
        MessageMappingObject deprecated = mapping("/Order/Qty", MessageMappingFunctions.MULTIPLY_BY_INTEGER, "2");
        MessageMappingObject current = mapping("/Order/Price", MessageMappingFunctions.MULTIPLY_BY_RANDOM_VALUE_FROM_RANGE, "1", "2", "2");

        // The outcomes show that the first list is the object's current mappings and the second
        // the new ones. Keeping the deprecated mapping while adding current passes, and adding the
        // deprecated mapping to current fails.
        assertThat(MessageMappingFunctions.validateMessageMappingObjects(List.of(deprecated), List.of(deprecated, current))).isTrue();
        assertThat(MessageMappingFunctions.validateMessageMappingObjects(List.of(current), List.of(deprecated, current))).isFalse();
    }

    private static MessageMappingObject mapping(String path, MessageMappingFunctions function, String... parameters) {
        MessageMappingObject mapping = new MessageMappingObject();
        mapping.setElementPath(path);
        mapping.setMessageMappingFunction(function);
        // The parameters are copied into an ArrayList, so the mapping holds a modifiable list.
        mapping.setParameters(new ArrayList<>(List.of(parameters)));
        return mapping;
    }
}
