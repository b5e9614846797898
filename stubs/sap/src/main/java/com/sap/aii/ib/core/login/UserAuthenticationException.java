// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.login;

import com.sap.aii.utilxi.misc.api.BaseException;

/** The PI/PO user could not be authenticated. */
public class UserAuthenticationException extends BaseException {

    public UserAuthenticationException(String message) {
        super(message);
    }
}
