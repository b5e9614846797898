// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

/** Link from an object to another object, named by the target's key. */
public final class ObjectLink {

    private final XiKey targetKey;

    public ObjectLink(XiKey targetKey) {
        this.targetKey = targetKey;
    }

    public XiKey getTargetKey() {
        return targetKey;
    }
}
