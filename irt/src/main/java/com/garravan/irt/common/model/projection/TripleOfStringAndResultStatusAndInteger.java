/*
 * Names a mutable Commons Lang triple of a String, a ResultStatus and an Integer. The no-argument
 * constructor leaves all three null, and toString includes the parent triple's text.
 */
package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.ResultStatus;

import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutableTriple;

@NoArgsConstructor
@ToString(callSuper = true)
public class TripleOfStringAndResultStatusAndInteger extends MutableTriple<String, ResultStatus, Integer> {

    public TripleOfStringAndResultStatusAndInteger(String left, ResultStatus middle, Integer right) {
        super(left, middle, right);
    }
}
