// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.sbeans.login;

import com.sap.aii.ib.core.login.LoginServiceException;
import com.sap.aii.ib.core.login.UserAuthenticationException;
import com.sap.aii.utilxi.core.strings.Language;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of PI/PO's login bean. Only a PI/PO server implements it, reached through its
 * JNDI; nothing here does.
 */
public interface LoginServiceRemote extends Remote {

    void login(Language language) throws RemoteException, LoginServiceException, UserAuthenticationException;
}
