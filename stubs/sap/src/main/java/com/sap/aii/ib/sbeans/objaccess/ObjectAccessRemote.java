// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.sbeans.objaccess;

import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.guid.IGUID;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of PI/PO's object access bean: reads objects of the directory or repository as
 * their XI model, opens them for editing and saves them into a change list. Only a PI/PO server
 * implements it, reached through its JNDI; nothing here does.
 */
public interface ObjectAccessRemote extends Remote {

    ObjectAccessResult read(XiReference reference) throws RemoteException;

    ObjectAccessResult edit(XiReference reference) throws RemoteException;

    /** Saves an object opened with edit into the change list. */
    void update(Object xiObject, IGUID changeListId) throws RemoteException;
}
