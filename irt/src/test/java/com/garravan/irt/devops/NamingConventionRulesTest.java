/*
 * Exercises the rule domain directly, without Spring: a per-object-type row validator checks the
 * name-key columns of a rule row, and a static matcher decides whether a tracked-object name
 * satisfies any row of a tag.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowValidatorFactory;
import com.garravan.irt.devops.namingvalidation.domain.validators.NamingConventionRuleCsvRowValidator;
import com.garravan.irt.devops.namingvalidation.domain.validators.ObjectNamingConventionRulesValidator;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The naming convention rules J62 rests on: the name keys a rule row must give, and how a name is matched against a tag's rows. */
class NamingConventionRulesTest {

    @Test
    void ruleRowsGiveTheNameKeysOfTheirObjectTypeWithoutAnchors() {
        NamingConventionRuleCsvRowValidator ico = new NamingConventionRuleCsvRowValidatorFactory()
            .instantiateRowValidatorPerObjectType(TrackedObjectType.ICO);

        // Seven values come in and six are kept, so anything beyond the sixth name key is dropped.
        // Name keys 2 to 4 are filled here.
        assertThat(ico.filterValidAmountOfParams(List.of("", "BS_.*", "SI_.*", "urn:.*", "", "", "ignored"))).hasSize(6);
        // With the second name key empty the ICO row is refused, so that key is required for ICO.
        assertThatThrownBy(() -> ico.filterValidAmountOfParams(List.of("", "", "SI_.*", "urn:.*", "", "")))
            .isInstanceOf(NamingConventionRulesException.class);
        // A leading caret counts as a disallowed character, so patterns are written without
        // anchors.
        assertThatThrownBy(() -> ico.filterValidAmountOfParams(List.of("", "^BS_.*", "SI_.*", "urn:.*", "", "")))
            .hasMessageContaining("not allowed chars");
        // PARTY has no row validator, and asking for one throws.
        assertThatThrownBy(() -> new NamingConventionRuleCsvRowValidatorFactory().instantiateRowValidatorPerObjectType(TrackedObjectType.PARTY))
            .isInstanceOf(NamingConventionRulesException.class);
    }

    @Test
    void aNameMatchesWhenOneRowOfTheTagAcceptsItWhole() {
        // Channel names take the form |party|component|channel, so the empty first key stands for
        // the empty party and the other two keys match component and channel.
        List<NamingConventionRuleCsvRow> channelRows = List.of(row("", "BS_.*", "CC_.*"), row("", "ERP", "SOAP_[0-9]+"));

        assertThat(ObjectNamingConventionRulesValidator.validateTrackedObjectName(channelRows, "|BS_ORDERS|CC_SOAP")).isTrue();
        assertThat(ObjectNamingConventionRulesValidator.validateTrackedObjectName(channelRows, "|ERP|SOAP_12")).isTrue();
        // SOAP_[0-9]+ must cover the whole channel name, so the trailing _old fails, and the first
        // row fails on component ERP.
        assertThat(ObjectNamingConventionRulesValidator.validateTrackedObjectName(channelRows, "|ERP|SOAP_12_old")).isFalse();
        // ORD_[ is not a valid regular expression; the matcher answers false instead of throwing.
        assertThat(ObjectNamingConventionRulesValidator.validateTrackedObjectName(List.of(row("ORD_[")), "ORD_[")).isFalse();
    }

    private static NamingConventionRuleCsvRow row(String... params) {
        // Prepends the tag and object type columns so the params land in the name-key positions.
        String[] line = new String[params.length + 2];
        line[0] = "Tag";
        line[1] = "CHANNEL";
        System.arraycopy(params, 0, line, 2, params.length);
        return NamingConventionRuleCsvRow.createNamingConventionRuleCsvRow(line, "Tag", "CHANNEL");
    }
}
