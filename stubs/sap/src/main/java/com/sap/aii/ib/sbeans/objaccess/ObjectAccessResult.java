// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.sbeans.objaccess;

import java.io.Serializable;

/** An object read or opened for editing, as its XI model (e.g. an AllInOne or a Channel). */
public class ObjectAccessResult implements Serializable {

    private final Object xiObject;

    public ObjectAccessResult(Object xiObject) {
        this.xiObject = xiObject;
    }

    public Object getXiObject() {
        return xiObject;
    }
}
