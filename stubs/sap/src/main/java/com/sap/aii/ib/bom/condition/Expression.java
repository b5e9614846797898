// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.condition;

import com.sap.aii.utilxi.extractor.Extractor;

/** One comparison of a condition: left side, operator, right side. */
public class Expression {

    private Extractor leftSide;
    private String operator;
    private Extractor rightSide;

    public void setLeftSide(Extractor leftSide) {
        this.leftSide = leftSide;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setRightSide(Extractor rightSide) {
        this.rightSide = rightSide;
    }

    Extractor leftSide() {
        return leftSide;
    }

    String operator() {
        return operator;
    }

    @Override
    public String toString() {
        return leftSide + " " + operator + (rightSide == null ? "" : " " + rightSide);
    }
}
