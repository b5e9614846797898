/*
 * Receiver-level routing rule carrying an operation and a list of receiver names. Its key joins
 * the operation with the comma-joined receiver names.
 */
package com.garravan.irt.common.model.devops.routingrules;

import com.garravan.integration.directory.dto.Condition;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * A class storing all the necessary information about routing (forwarding) rule at the level of the Integrated Configuration object itself (i.e. its receivers).
 */

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = false)
public class ReceiverRuleConfig extends AbstractRoutingRule {

    private String operation;
    private List<String> receiverNames;

    public ReceiverRuleConfig(Condition condition, String operation, List<String> receiverNames) {
        // Like the interface rule, this constructor defaults to inheriting from the source and not
        // from the target.
        super(condition, true, false);
        this.operation = operation;
        this.receiverNames = receiverNames;
    }

    public ReceiverRuleConfig(Condition condition, boolean inheritFromSource, boolean inheritFromTarget, String operation, List<String> receiverNames) {
        super(condition, inheritFromSource, inheritFromTarget);
        this.operation = operation;
        this.receiverNames = receiverNames;
    }

    /**
     * Receivers ["R1", "R2"] give "R1, R2". An empty list gives "".
     */
    public String getReceiversAsString() {
        return StringUtils.join(receiverNames, ", ");
    }

    @Override
    public String getType() {
        return "RECEIVER_RULE";
    }

    @Override
    public String buildKey() {
        // "|" separates only the two parts, so operation "send" with receivers ["R1", "R2"] gives
        // "send|R1, R2". A null operation gives "|R1, R2".
        return StringUtils.joinWith("|", StringUtils.defaultIfEmpty(operation, ""), StringUtils.defaultIfEmpty(getReceiversAsString(), ""));
    }

}
