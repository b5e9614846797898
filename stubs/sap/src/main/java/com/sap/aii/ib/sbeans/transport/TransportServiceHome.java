// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.sbeans.transport;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Home of PI/PO's transport service bean, looked up in the server's JNDI. Only a PI/PO server
 * provides it; nothing here does.
 */
public interface TransportServiceHome extends Remote {

    TransportServiceRemote create() throws RemoteException;
}
