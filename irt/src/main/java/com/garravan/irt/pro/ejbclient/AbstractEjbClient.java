/*
 * Opens a JNDI context on a SAP application server from an agent's URL and credentials, then logs
 * into the Integration Directory or the Enterprise Services Repository login bean through that
 * context. Callers first get a context from getInitialContext and then pass it to one of the two
 * login methods. Neither login method returns or keeps the remote bean.
 */
package com.garravan.irt.pro.ejbclient;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.IrtCipher;
import com.sap.aii.ib.core.login.LoginServiceException;
import com.sap.aii.ib.core.login.UserAuthenticationException;
import com.sap.aii.ib.sbeans.login.LoginServiceHome;
import com.sap.aii.ib.sbeans.login.LoginServiceRemote;
import com.sap.aii.utilxi.core.strings.Language;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEjbClient {

    private static final Logger log = LoggerFactory.getLogger(AbstractEjbClient.class);

    /**
     * The password stored on the agent goes through IrtCipher.decrypt before it becomes the
     * security credential, so the agent must hold it in the form that decrypt accepts.
     */
    protected InitialContext getInitialContext(Agent agent) throws NamingException {
        Properties jndiProperties = new Properties();
        jndiProperties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        jndiProperties.put("InitializeConnectionTimeout", "10000");
        jndiProperties.put("CallTimeout", "600000");
        jndiProperties.put(Context.PROVIDER_URL, agent.buildJmsUrl());
        jndiProperties.put(Context.SECURITY_PRINCIPAL, agent.getUsername());
        jndiProperties.put(Context.SECURITY_CREDENTIALS, IrtCipher.decrypt(agent.getPassword()));

        return new InitialContext(jndiProperties);
    }

    protected void getSessionForIntegrationDirectoryEjbInterfaces(InitialContext context)
            throws NamingException, RemoteException, CreateException, LoginServiceException,
            UserAuthenticationException {
        // Looks up the directory home, creates a remote session bean and logs in with English as
        // the session language; an unknown JNDI name fails here with NamingException.
        LoginServiceHome lsh = (LoginServiceHome) context.lookup("sap.com/com.sap.xi.directory/LoginServiceBean");
        LoginServiceRemote loginServiceRemote = lsh.create();
        loginServiceRemote.login(Language.EN);
    }

    protected void getSessionForEnterpriseServiceRepositoryEjbInterfaces(InitialContext context)
            throws NamingException, RemoteException, CreateException, LoginServiceException,
            UserAuthenticationException {
        // Same steps as the directory login; only the JNDI name of the repository login bean
        // differs.
        LoginServiceHome lsh = (LoginServiceHome) context.lookup("sap.com/com.sap.xi.repository/LoginServiceBean");
        LoginServiceRemote loginServiceRemote = lsh.create();
        loginServiceRemote.login(Language.EN);
    }
}
