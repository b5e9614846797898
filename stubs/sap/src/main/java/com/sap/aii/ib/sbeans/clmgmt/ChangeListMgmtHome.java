// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.sbeans.clmgmt;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Home of PI/PO's change list management bean, looked up in the server's JNDI. The irt code also
 * names it to test that the PI/PO client classes are present; only a PI/PO server provides the bean.
 */
public interface ChangeListMgmtHome extends Remote {

    ChangeListMgmtRemote create() throws RemoteException;
}
