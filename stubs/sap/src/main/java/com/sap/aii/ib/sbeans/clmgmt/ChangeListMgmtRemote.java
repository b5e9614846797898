// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.sbeans.clmgmt;

import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.clmgmt.ChangeListData;
import com.sap.aii.ib.core.clmgmt.ChangelistProperties;
import com.sap.guid.IGUID;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of PI/PO's change list management bean, in the session of the logged-in user.
 * Only a PI/PO server implements it, reached through its JNDI; nothing here does.
 */
public interface ChangeListMgmtRemote extends Remote {

    /** The open change lists of the given owner, or of every user when the owner is null. */
    ChangeListData[] getOpenChangeLists(String owner) throws RemoteException;

    /** The change list with this id, or null when there is none. */
    ChangeListData getChangeList(IGUID changeListId) throws RemoteException;

    /** References of the objects that the change list holds. */
    XiReference[] getChangeListObjects(IGUID changeListId) throws RemoteException;

    /** Activates the change lists together. */
    void activateChangeLists(IGUID[] changeListIds) throws RemoteException;

    /** Moves another user's change list to the session user; returns the id of the new list. */
    IGUID takeOverChangeList(IGUID changeListId) throws RemoteException;

    /** Makes the change list the session user's default one, where new changes go. */
    void setDefaultChangeList(IGUID changeListId) throws RemoteException;

    void updateChangeListProperties(IGUID changeListId, ChangelistProperties properties) throws RemoteException;
}
