package com.garravan.irt.pro.ejbclient;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.sbeans.objaccess.ObjectAccessHome;
import com.sap.aii.ib.sbeans.objaccess.ObjectAccessRemote;
import com.sap.aii.ib.sbeans.objaccess.ObjectAccessResult;
import com.sap.guid.GUID;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Client of the object access bean of a PI/PO system: reads objects of the Integration Directory
 * or the Enterprise Services Repository as their XI model, opens them for editing and saves them
 * into a change list. Each call opens its own JNDI context on the agent, logs in to the registry
 * and closes the context again; any failure on the way comes out as a RemoteEjbAccessException.
 */
public class ObjectAccessBeanClient extends AbstractEjbClient {

    private static final String DIRECTORY_BEAN = "sap.com/com.sap.xi.directory/ObjectAccessBean";
    private static final String REPOSITORY_BEAN = "sap.com/com.sap.xi.repository/ObjectAccessBean";

    /**
     * Reads the object without opening it for editing.
     */
    public ObjectAccessResult read(XiReference xiReference, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> bean.read(xiReference));
    }

    /**
     * Opens the object for editing; the changed object is saved with update.
     */
    public ObjectAccessResult edit(XiReference xiReference, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> bean.edit(xiReference));
    }

    /**
     * Saves an object opened with edit into the change list.
     */
    public void update(Object xiObject, GUID changeListId, RegistryType registryType, Agent agent) {
        call(registryType, agent, bean -> {
            bean.update(xiObject, changeListId);
            return null;
        });
    }

    private <T> T call(RegistryType registryType, Agent agent, BeanCall<T> beanCall) {
        InitialContext context = null;
        try {
            context = getInitialContext(agent);
            String beanName;
            if (RegistryType.INTEGRATION_DIRECTORY.equals(registryType)) {
                getSessionForIntegrationDirectoryEjbInterfaces(context);
                beanName = DIRECTORY_BEAN;
            } else if (RegistryType.REPOSITORY.equals(registryType)) {
                getSessionForEnterpriseServiceRepositoryEjbInterfaces(context);
                beanName = REPOSITORY_BEAN;
            } else {
                throw new IllegalArgumentException("Objects are accessed only in the Integration Directory and the Repository, not in " + registryType);
            }
            ObjectAccessRemote bean = ((ObjectAccessHome) context.lookup(beanName)).create();
            return beanCall.apply(bean);
        } catch (Exception ex) {
            throw new RemoteEjbAccessException(
                String.format("Call of the object access bean of %s failed: %s", agent.getSystemId(), ex.getMessage()), ex
            );
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignored) {
                    // the context is dropped anyway
                }
            }
        }
    }

    @FunctionalInterface
    private interface BeanCall<T> {
        T apply(ObjectAccessRemote bean) throws Exception;
    }
}
