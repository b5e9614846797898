// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

import java.util.Objects;

/** Type of a PI/PO object, e.g. an integrated configuration or a communication channel. */
public final class XiTypeId {

    public static final XiTypeId ALL_IN_ONE = new XiTypeId("AllInOne");
    public static final XiTypeId CHANNEL = new XiTypeId("Channel");

    private final String id;

    public XiTypeId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    /** The type id as PI/PO writes it. */
    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof XiTypeId && id.equals(((XiTypeId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
