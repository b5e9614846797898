/*
 * Names a mutable Commons Lang pair of a String and a MessageMonitorFilterStatus. The no-argument
 * constructor leaves both sides null, and the setters inherited from MutablePair fill them.
 */
package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@NoArgsConstructor
@ToString(callSuper = true)
public class PairOfStringAndMessageMonitorFilterStatus extends MutablePair<String, MessageMonitorFilterStatus> {
    public PairOfStringAndMessageMonitorFilterStatus(String left, MessageMonitorFilterStatus right) {
        super(left, right);
    }
}
