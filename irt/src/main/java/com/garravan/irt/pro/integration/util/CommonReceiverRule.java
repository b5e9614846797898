/*
 * Wraps one receiver rule, in either the integrated configuration form or the 750 receiver
 * determination form, so callers can read and edit rules without knowing the model. Each
 * constructor rejects null and sets one field, leaving the other null, and every method branches
 * on which one is set. Receivers are turned into text with toString for the older form and with
 * ProIcoParser.getComponentName for the 750 form. removeReceiverIf tests these same strings, so a
 * name read from getReceiversAsStrings can be used to remove that receiver.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverRule;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.irt.common.model.util.ProIcoParser;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Lombok generates getters for both fields, which CommonReceivers uses to unwrap rules. It also
 * generates equality over both fields, so two wrappers are equal when they hold equal rule objects
 * of the same form.
 */
@Getter
@EqualsAndHashCode
public class CommonReceiverRule implements Serializable {

    private final IntegratedConfigurationReceiverRule integratedConfigurationReceiverRule;

    private final ReceiverDeterminationRule receiverDeterminationRule;

    public CommonReceiverRule(IntegratedConfigurationReceiverRule integratedConfigurationReceiverRule) {
        if (integratedConfigurationReceiverRule == null) {
            throw new IllegalArgumentException("integratedConfigurationReceiverRule must be defined");
        }
        this.integratedConfigurationReceiverRule = integratedConfigurationReceiverRule;
        this.receiverDeterminationRule = null;
    }

    public CommonReceiverRule(ReceiverDeterminationRule receiverDeterminationRule) {
        if (receiverDeterminationRule == null) {
            throw new IllegalArgumentException("receiverDeterminationRule must be defined");
        }
        this.integratedConfigurationReceiverRule = null;
        this.receiverDeterminationRule = receiverDeterminationRule;
    }

    public String getOperation() {
        if (this.integratedConfigurationReceiverRule != null) {
            return this.integratedConfigurationReceiverRule.getOperation();
        } else {
            return this.receiverDeterminationRule.getOperation();
        }
    }

    /**
     * Returns the wrapped rule's own condition object, not a copy made here.
     */
    public Condition getCondition() {
        if (this.integratedConfigurationReceiverRule != null) {
            return this.integratedConfigurationReceiverRule.getCondition();
        } else {
            return this.receiverDeterminationRule.getCondition();
        }
    }

    /**
     * Writes through to the wrapped rule object, so the change is seen by any receivers list that
     * holds that rule.
     */
    public void setCondition(Condition condition) {
        if (this.integratedConfigurationReceiverRule != null) {
            this.integratedConfigurationReceiverRule.setCondition(condition);
        } else {
            this.receiverDeterminationRule.setCondition(condition);
        }
    }

    public List<String> getReceiversAsStrings() {
        if (this.integratedConfigurationReceiverRule != null) {
            return this
                .integratedConfigurationReceiverRule
                .getReceiver()
                .stream()
                .map(CommunicationComponentID::toString)
                .collect(Collectors.toList());
        } else {
            return this
                .receiverDeterminationRule
                .getReceiver()
                .stream()
                .map(ProIcoParser::getComponentName)
                .collect(Collectors.toList());
        }
    }

    /**
     * Removes entries from the list that the wrapped rule's getReceiver returns. The predicate
     * sees each receiver converted to text by the same function getReceiversAsStrings uses.
     * Example: if the receivers read as A and B, a predicate matching A leaves only B.
     */
    public void removeReceiverIf(Predicate<? super String> condition) {
        if (is750()) {
            this.receiverDeterminationRule.getReceiver().removeIf(communicationPartnerExtractor -> condition.test(ProIcoParser.getComponentName(communicationPartnerExtractor)));
        } else {
            this.integratedConfigurationReceiverRule.getReceiver().removeIf(communicationComponentID -> condition.test(communicationComponentID.toString()));
        }
    }

    /**
     * True for the receiver determination form. CommonReceivers.setReceiverRules uses it to
     * require that all rules passed in share one model.
     */
    public boolean is750() {
        return this.receiverDeterminationRule != null;
    }

}
