package com.garravan.irt.pro.ejbclient;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.ejbclient.dto.ChangeListDataWithObjects;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.garravan.irt.pro.util.SimpleQueryRequestUtils;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.core.clmgmt.ChangeListData;
import com.sap.aii.ib.core.clmgmt.ChangelistProperties;
import com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtHome;
import com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtRemote;
import com.sap.guid.GUID;
import com.sap.guid.IGUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Client of the change list management bean of a PI/PO system, for the Integration Directory or
 * the Enterprise Services Repository. Each call opens its own JNDI context on the agent, logs in to
 * the registry and closes the context again; any failure on the way comes out as a
 * RemoteEjbAccessException.
 */
public class ChangeListMgmtBeanClient extends AbstractEjbClient {

    private static final String DIRECTORY_BEAN = "sap.com/com.sap.xi.directory/ChangeListMgmtBean";
    private static final String REPOSITORY_BEAN = "sap.com/com.sap.xi.repository/ChangeListMgmtBean";

    /**
     * The open change lists of every user.
     */
    public List<ChangeListData> findOpenChangeLists(RegistryType registryType, Agent agent) {
        return findOpenChangeLists(registryType, agent, null);
    }

    /**
     * The open change lists of the given user, or of every user when the user is null.
     */
    public List<ChangeListData> findOpenChangeLists(RegistryType registryType, Agent agent, String owner) {
        return call(registryType, agent, bean -> asList(bean.getOpenChangeLists(owner)));
    }

    public List<XiReference> findChangeListObjects(ChangeListData changeListData, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> asList(bean.getChangeListObjects(changeListData.getChangeListID())));
    }

    /**
     * The change list with its objects; fails when the system has no change list with this id.
     */
    public ChangeListDataWithObjects findChangelistById(String changeListId, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> {
            ChangeListData changeListData = getExistingChangeList(bean, changeListId);
            return new ChangeListDataWithObjects(changeListData, asList(bean.getChangeListObjects(changeListData.getChangeListID())));
        });
    }

    /**
     * The change list alone; fails when the system has no change list with this id.
     */
    public ChangeListData findChangelistByIdWithoutObjects(String changeListId, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> getExistingChangeList(bean, changeListId));
    }

    /**
     * The open change list, of any user, that holds the object with this id (and, when swcId is
     * given, of this software component), or null when no open change list holds it.
     */
    public ChangeListData findOpenChangelistWithObjectByObjectId(String objectId, String swcId, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> {
            for (ChangeListData changeListData : asList(bean.getOpenChangeLists(null))) {
                for (XiReference xiReference : asList(bean.getChangeListObjects(changeListData.getChangeListID()))) {
                    if (sameId(xiReference.getKey().getObjectId(), objectId) && sameSwc(xiReference, swcId)) {
                        return changeListData;
                    }
                }
            }
            return null;
        });
    }

    /**
     * The open change list, of any user, that holds an object of this name (built from its key
     * elements as tracked object names are), with the objects of that change list.
     */
    public Optional<ChangeListDataWithObjects> findOpenChangelistWithObjectByObjectName(String objectName, String swcId, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> {
            for (ChangeListData changeListData : asList(bean.getOpenChangeLists(null))) {
                List<XiReference> objects = asList(bean.getChangeListObjects(changeListData.getChangeListID()));
                for (XiReference xiReference : objects) {
                    TrackedObjectType objectType = SimpleQueryRequestUtils.getObjectTypeByXiTypeId(xiReference.getTypeId().toString());
                    if (objectType != null && sameSwc(xiReference, swcId)
                        && objectName.equals(TrackedObject.extractName(objectType, Arrays.asList(xiReference.getKey().getKeyElements())))) {
                        return Optional.of(new ChangeListDataWithObjects(changeListData, objects));
                    }
                }
            }
            return Optional.empty();
        });
    }

    /**
     * The ids of the communication channels that the Integration Directory change list holds.
     */
    public List<CommunicationChannelID> getChannelIdsFromChangeList(Agent agent, ChangeListData changeListData) {
        List<CommunicationChannelID> channelIds = new ArrayList<>();
        for (XiReference xiReference : findChangeListObjects(changeListData, RegistryType.INTEGRATION_DIRECTORY, agent)) {
            if (XiTypeId.CHANNEL.equals(xiReference.getTypeId())) {
                channelIds.add(TrackedObject.getCommunicationChannelIDFromKeyElements(xiReference.getKey().getKeyElements()));
            }
        }
        return channelIds;
    }

    /**
     * Activates the change lists in one call, so that objects depending on each other are
     * activated together.
     */
    public void submitChangelists(Collection<IGUID> changeListIds, RegistryType registryType, Agent agent) {
        call(registryType, agent, bean -> {
            bean.activateChangeLists(changeListIds.toArray(new IGUID[0]));
            return null;
        });
    }

    /**
     * Takes another user's change list over to the agent's user; returns the id of the change list
     * the agent's user now owns.
     */
    public IGUID takeOverChangeList(IGUID changeListId, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> bean.takeOverChangeList(changeListId));
    }

    public void makeChangelistDefaultForAgentUser(GUID changeListId, RegistryType registryType, Agent agent) {
        call(registryType, agent, bean -> {
            bean.setDefaultChangeList(changeListId);
            return null;
        });
    }

    public void updateChangeListProperties(GUID changeListId, RegistryType registryType, Agent agent, ChangelistProperties changelistProperties) {
        call(registryType, agent, bean -> {
            bean.updateChangeListProperties(changeListId, changelistProperties);
            return null;
        });
    }

    private ChangeListData getExistingChangeList(ChangeListMgmtRemote bean, String changeListId) throws Exception {
        ChangeListData changeListData = bean.getChangeList(GUID.parseGUID(changeListId));
        if (changeListData == null) {
            throw new IllegalStateException(String.format("Changelist %s wasn't found", changeListId));
        }
        return changeListData;
    }

    private static boolean sameId(IGUID guid, String id) {
        return guid != null && id != null && guid.toHexString().equalsIgnoreCase(StringUtils.remove(id, '-'));
    }

    // Objects without a software component (directory objects) match any swcId.
    private static boolean sameSwc(XiReference xiReference, String swcId) {
        return swcId == null || xiReference.getSwc() == null || sameId(xiReference.getSwc(), swcId);
    }

    private static <T> List<T> asList(T[] array) {
        return array != null ? new ArrayList<>(Arrays.asList(array)) : new ArrayList<>();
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
                throw new IllegalArgumentException("Change lists exist only in the Integration Directory and the Repository, not in " + registryType);
            }
            ChangeListMgmtRemote bean = ((ChangeListMgmtHome) context.lookup(beanName)).create();
            return beanCall.apply(bean);
        } catch (Exception ex) {
            throw new RemoteEjbAccessException(
                String.format("Call of the change list management bean of %s failed: %s", agent.getSystemId(), ex.getMessage()), ex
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
        T apply(ChangeListMgmtRemote bean) throws Exception;
    }
}
