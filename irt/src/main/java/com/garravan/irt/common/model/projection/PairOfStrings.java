/*
 * Names a mutable Commons Lang pair of two Strings. Its toString includes the parent pair's text.
 */
package com.garravan.irt.common.model.projection;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@NoArgsConstructor
@ToString(callSuper = true)
public class PairOfStrings extends MutablePair<String, String> {
    public PairOfStrings(String left, String right) {
        super(left, right);
    }
}
