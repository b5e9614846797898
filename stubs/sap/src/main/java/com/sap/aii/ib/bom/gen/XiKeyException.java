// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

import com.sap.aii.utilxi.misc.api.BaseException;

/** An object key could not be read or built. */
public class XiKeyException extends BaseException {

    public XiKeyException(String message) {
        super(message);
    }
}
