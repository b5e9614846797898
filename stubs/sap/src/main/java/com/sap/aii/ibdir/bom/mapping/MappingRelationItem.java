// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ibdir.bom.mapping;

import com.sap.aii.ib.bom.condition.Condition;
import com.sap.aii.ib.bom.gen.XiReference;

/**
 * One receiver interface entry of an integrated configuration: the operation, the inbound
 * interfaces, the operation mapping (if any) and the routing condition.
 */
public class MappingRelationItem {

    private final String operation;
    private final XiReference[] inbounds;
    private final XiReference repMap;
    private Condition condition;

    public MappingRelationItem(String operation, XiReference[] inbounds, XiReference repMap, Condition condition) {
        this.operation = operation;
        this.inbounds = inbounds == null ? new XiReference[0] : inbounds.clone();
        this.repMap = repMap;
        this.condition = condition;
    }

    public String getOperation() {
        return operation;
    }

    public XiReference[] getInbounds() {
        return inbounds.clone();
    }

    public int getNumberOfInbounds() {
        return inbounds.length;
    }

    public XiReference getRepMap() {
        return repMap;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}
