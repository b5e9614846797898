// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.sbeans.transport;

import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.transport.api.results.ExportResult;
import com.sap.aii.ib.core.transport.api.results.ImportResult;
import com.sap.aii.ib.core.transport.api.transportInfo.TpInformation;
import com.sap.guid.IGUID;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * Remote interface of PI/PO's transport service bean: the file and CTS transports of the directory
 * or repository, their exports and imports. Only a PI/PO server implements it, reached through its
 * JNDI; nothing here does.
 */
public interface TransportServiceRemote extends Remote {

    /** The transports exported or imported between the two dates. */
    TpInformation[] getTransports(Date from, Date to) throws RemoteException;

    /** The transport with this id, or null when there is none. */
    TpInformation getTransport(IGUID transportId) throws RemoteException;

    /** References, with their versions, of the objects that the transport carries. */
    XiReference[] getTransportedObjects(IGUID transportId) throws RemoteException;

    /** Exports the objects of one software component version of the repository into a file. */
    ExportResult exportObjects(IGUID swcGuid, IGUID[] objectIds) throws RemoteException;

    /** Exports the directory folders of the given names into a file. */
    ExportResult exportFolders(String[] folderNames) throws RemoteException;

    /** Imports an export file; with activate the change list of the import is activated at once. */
    ImportResult importFile(byte[] exportFile, boolean activate) throws RemoteException;
}
