/*
 * Wraps the receivers section of an integrated configuration, in either its plain or its 750 form,
 * and lets callers read, replace and filter its receiver rules as CommonReceiverRule wrappers.
 * Each constructor rejects null and sets only one field, and every method branches on whether the
 * 750 field is set. Rules are wrapped on the way out and unwrapped on the way in. Edits go through
 * the list that the wrapped object's getReceiverRule returns.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.irt.common.model.util.ProIcoParser;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class CommonReceivers implements Serializable {

    private final Receivers750 receivers750;
    private final Receivers receivers;

    public CommonReceivers(Receivers750 receivers750) {
        if (receivers750 == null) {
            throw new IllegalArgumentException("receivers750 must be defined");
        }
        this.receivers750 = receivers750;
        this.receivers = null;
    }

    public CommonReceivers(Receivers receivers) {
        if (receivers == null) {
            throw new IllegalArgumentException("receivers must be defined");
        }
        this.receivers750 = null;
        this.receivers = receivers;
    }

    /**
     * Builds new wrappers on each call around the same rule objects. Editing a returned rule, for
     * example through setCondition, changes the stored rule. Adding to or removing from the
     * returned list changes nothing here.
     */
    public List<CommonReceiverRule> getReceiverRules() {
        if (this.receivers750 != null) {
            return this
                .receivers750
                .getReceiverRule()
                .stream()
                .map(CommonReceiverRule::new)
                .collect(Collectors.toList());
        } else {
            return this
                .receivers
                .getReceiverRule()
                .stream()
                .map(CommonReceiverRule::new)
                .collect(Collectors.toList());
        }
    }

    /**
     * A null or empty list clears all rules. Otherwise the model check runs before the clear, so a
     * mixed list throws IllegalArgumentException and leaves the current rules as they were. For
     * example, on a 750 receivers object, one older-form rule among three rejects the whole call.
     * The unwrapped rules are then appended in the given order.
     */
    public void setReceiverRules(List<CommonReceiverRule> commonReceiverRules) {
        if (CollectionUtils.isEmpty(commonReceiverRules)) {
            cleanReceiverRules();
            return;
        }
        if (this.receivers750 != null) {
            if (!commonReceiverRules.stream().allMatch(CommonReceiverRule::is750)) {
                throw new IllegalArgumentException("All common receiver rules must be have 7.5 model");
            }
            this.receivers750.getReceiverRule().clear();
            this.receivers750.getReceiverRule().addAll(
                commonReceiverRules
                    .stream()
                    .map(CommonReceiverRule::getReceiverDeterminationRule)
                    .collect(Collectors.toList())
            );
        } else {
            if (commonReceiverRules.stream().anyMatch(CommonReceiverRule::is750)) {
                throw new IllegalArgumentException("All common receiver rules must be have non 7.5 model");
            }
            this.receivers.getReceiverRule().clear();
            this.receivers.getReceiverRule().addAll(
                commonReceiverRules
                    .stream()
                    .map(CommonReceiverRule::getIntegratedConfigurationReceiverRule)
                    .collect(Collectors.toList())
            );
        }
    }

    /**
     * Each stored rule is wrapped before the predicate sees it, so the predicate can use the same
     * CommonReceiverRule methods that rules from getReceiverRules offer.
     */
    public void removeRulesIf(Predicate<? super CommonReceiverRule> condition) {
        if (this.receivers750 != null) {
            this.receivers750.getReceiverRule().removeIf(receiverRule -> condition.test(new CommonReceiverRule(receiverRule)));
        } else {
            this.receivers.getReceiverRule().removeIf(receiverRule -> condition.test(new CommonReceiverRule(receiverRule)));
        }
    }

    /**
     * Returns null when getNoReceiverReceiver is null. Otherwise the value is turned into text
     * with getComponentName for the 750 form and with toString for the plain form, matching how
     * CommonReceiverRule renders rule receivers.
     */
    public String getNoReceiverReceiverAsString() {
        if (this.receivers750 != null) {
            if (this.receivers750.getNoReceiverReceiver() != null) {
                return ProIcoParser.getComponentName(this.receivers750.getNoReceiverReceiver());
            } else {
                return null;
            }
        } else {
            if (this.receivers.getNoReceiverReceiver() != null) {
                return this.receivers.getNoReceiverReceiver().toString();
            } else {
                return null;
            }
        }
    }

    /**
     * Used by setReceiverRules when it is given a null or empty list.
     */
    private void cleanReceiverRules() {
        if (this.receivers750 != null) {
            this.receivers750.getReceiverRule().clear();
        } else {
            this.receivers.getReceiverRule().clear();
        }
    }

    public Receivers750 getReceivers750() {
        return receivers750;
    }

    public Receivers getReceivers() {
        return receivers;
    }
}
