// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Expressions joined by AND. */
public class Minterm {

    private final List<Expression> expressions = new ArrayList<>();

    public void addExpression(Expression expression) {
        expressions.add(expression);
    }

    List<Expression> expressions() {
        return expressions;
    }

    @Override
    public String toString() {
        return expressions.stream().map(Expression::toString).collect(Collectors.joining(" AND ", "(", ")"));
    }
}
