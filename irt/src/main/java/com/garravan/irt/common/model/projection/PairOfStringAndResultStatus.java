/*
 * Names a mutable Commons Lang pair of a String and a ResultStatus. The no-argument constructor
 * leaves both sides null until the inherited setters fill them.
 */
package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.ResultStatus;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@NoArgsConstructor
@ToString(callSuper = true)
public class PairOfStringAndResultStatus extends MutablePair<String, ResultStatus> {
    public PairOfStringAndResultStatus(String left, ResultStatus right) {
        super(left, right);
    }
}
