/*
 * Names a mutable Commons Lang triple of three Strings. Its no-argument constructor leaves all
 * three null until the inherited setters fill them.
 */
package com.garravan.irt.common.model.projection;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutableTriple;

@NoArgsConstructor
@ToString(callSuper = true)
public class TripleOfStrings extends MutableTriple<String, String, String> {

    public TripleOfStrings(String left, String middle, String right) {
        super(left, middle, right);
    }
}
