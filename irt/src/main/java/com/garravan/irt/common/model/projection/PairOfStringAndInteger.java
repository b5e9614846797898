/*
 * Names a mutable Commons Lang pair of a String and an Integer. Its toString includes the parent
 * pair's text through callSuper.
 */
package com.garravan.irt.common.model.projection;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@NoArgsConstructor
@ToString(callSuper = true)
public class PairOfStringAndInteger extends MutablePair<String, Integer> {
    public PairOfStringAndInteger(String left, Integer right) {
        super(left, right);
    }
}
