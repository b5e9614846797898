/*
 * Plain unit test without Spring that builds its rules directly. It checks which rule
 * XPathEvaluator.evaluate picks for an XML payload, how ThresholdRule compares a value at its
 * boundary, and which condition a consumer falls back to.
 */
package com.garravan.irt.service.supporttool;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;
import com.garravan.irt.common.model.supporttool.ThresholdRule;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The conditions alerts are matched by (J42/J43): consumer conditions, rule XPaths in step order, metric thresholds. */
class AlertRuleConditionsTest {

    private static Rule rule(int stepNum, String xpath, String namespace, boolean enabled) {
        Rule rule = new Rule();
        rule.setStepNum(stepNum);
        rule.setXpath(xpath);
        rule.setNamespace(namespace);
        rule.setEnabled(enabled);
        return rule;
    }

    @Test
    void theFirstEnabledRuleByStepNumberWhoseXPathHoldsHandlesTheAlert() throws Exception {
        Rule failed = rule(2, "/alert[status='FAILED']", null, true);
        Rule disabled = rule(1, "/alert", null, false);
        Rule any = rule(3, "/alert", null, true);
        Rule namespaced = rule(0, "/a:alert[a:status='RETRY']", "a=urn:alerts", true);
        // The rules are listed out of step order, so the results show that evaluate goes by
        // stepNum, not by list position.
        List<Rule> rules = List.of(any, disabled, failed, namespaced);
        XPathEvaluator evaluator = new XPathEvaluator();

        // namespaced (step 0) fails and disabled (step 1) is skipped even though its /alert would
        // hold, so failed (step 2) wins.
        assertThat(evaluator.evaluate("<alert><status>FAILED</status></alert>".getBytes(StandardCharsets.UTF_8), rules)).isSameAs(failed);
        // failed's predicate no longer holds, so the catch-all at step 3 handles the alert.
        assertThat(evaluator.evaluate("<alert><status>DONE</status></alert>".getBytes(StandardCharsets.UTF_8), rules)).isSameAs(any);
        // The namespace is given as prefix=uri, binding a to urn:alerts so the default-namespaced
        // payload matches. Its step 0 puts it ahead of the catch-all.
        assertThat(evaluator.evaluate("<alert xmlns='urn:alerts'><status>RETRY</status></alert>".getBytes(StandardCharsets.UTF_8), rules))
            .isSameAs(namespaced);
        assertThat(evaluator.evaluate("<other/>".getBytes(StandardCharsets.UTF_8), rules)).isNull();
    }

    @Test
    void thresholdsCompareTheMetricValueAtTheirBoundary() {
        ThresholdRule threshold = new ThresholdRule();
        threshold.setThresholdValue(5.0);
        threshold.setOperator(ThresholdOperator.GREATER_THAN);
        // A value equal to the threshold fails GREATER_THAN and passes GREATER_OR_EQUAL_THAN.
        assertThat(List.of(threshold.isValueSatisfyToRule(5.0), threshold.isValueSatisfyToRule(5.5))).containsExactly(false, true);
        threshold.setOperator(ThresholdOperator.GREATER_OR_EQUAL_THAN);
        assertThat(threshold.isValueSatisfyToRule(5.0)).isTrue();
        threshold.setOperator(ThresholdOperator.LESS_THAN);
        assertThat(List.of(threshold.isValueSatisfyToRule(5.0), threshold.isValueSatisfyToRule(4.0))).containsExactly(false, true);
        threshold.setOperator(ThresholdOperator.NOT_EQUAL);
        assertThat(List.of(threshold.isValueSatisfyToRule(5.0), threshold.isValueSatisfyToRule(-1.0))).containsExactly(false, true);
    }

    @Test
    void aConsumerWithoutConditionPollsFailedMessagesAndAMetricConsumerNone() {
        Consumer.AdditionalData data = new Consumer.AdditionalData();
        // With no condition set the default constant is returned. A metric consumer gets null even
        // once a condition is set.
        assertThat(data.getConditionIfItIsNotMetricConsumer(ConsumerType.POLLING_CONSUMER)).isEqualTo(Consumer.DEFAULT_CPI_CONDITION);
        data.setCondition("Status eq 'RETRY'");
        assertThat(data.getConditionIfItIsNotMetricConsumer(ConsumerType.POLLING_CONSUMER)).isEqualTo("Status eq 'RETRY'");
        assertThat(data.getConditionIfItIsNotMetricConsumer(ConsumerType.METRIC_CONSUMER)).isNull();
    }
}
