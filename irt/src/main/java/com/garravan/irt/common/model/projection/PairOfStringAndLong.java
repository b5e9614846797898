/*
 * Names a mutable Commons Lang pair of a String and a Long. Its toString includes the parent
 * pair's text through callSuper.
 */
package com.garravan.irt.common.model.projection;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@NoArgsConstructor
@ToString(callSuper = true)
public class PairOfStringAndLong extends MutablePair<String, Long> {
    public PairOfStringAndLong(String left, Long right) {
        super(left, right);
    }
}
