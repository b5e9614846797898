// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.condition;

import com.sap.aii.utilxi.misc.api.BaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A routing condition: minterms joined by OR. */
public class Condition {

    private final List<Minterm> minterms = new ArrayList<>();

    public void addMinterm(Minterm minterm) {
        minterms.add(minterm);
    }

    /**
     * Checks that the condition is complete: it has a minterm, and every expression has a left
     * side and an operator.
     */
    public void check() throws BaseException {
        if (minterms.isEmpty()) {
            throw new BaseException("Condition has no minterm");
        }
        for (Minterm minterm : minterms) {
            for (Expression expression : minterm.expressions()) {
                if (expression.leftSide() == null) {
                    throw new BaseException("Expression without left side in condition " + this);
                }
                if (expression.operator() == null || expression.operator().isBlank()) {
                    throw new BaseException("Expression without operator in condition " + this);
                }
            }
        }
    }

    @Override
    public String toString() {
        return minterms.stream().map(Minterm::toString).collect(Collectors.joining(" OR "));
    }
}
