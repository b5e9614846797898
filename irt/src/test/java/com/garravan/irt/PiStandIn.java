package com.garravan.irt;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.util.IrtCipher;
import com.garravan.stubs.pipo.PiPoStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * The PI/PO stand-in (stubs/pipo) for the job tests: started once per test JVM on a free loopback
 * port, and PI agents that point at it, put in through the agent DAO (agent creation itself stops at
 * the licence check).
 */
public final class PiStandIn {

    public static final String USER = "piuser";
    public static final String PASSWORD = "pipass";

    private static PiPoStandIn standIn;

    private PiStandIn() {
    }

    public static synchronized int port() {
        if (standIn == null) {
            try {
                standIn = PiPoStandIn.start(0);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return standIn.getPort();
    }

    /** A PI agent of the default organisation on the stand-in, stored; its id is set. */
    public static Agent agent(AgentDao agentDao, String systemId) {
        Agent agent = new Agent();
        agent.setOrganizationId(JobTestBase.ORGANIZATION);
        agent.setPlatform(Platform.PRO);
        agent.setSystemId(systemId);
        agent.setHost("127.0.0.1");
        agent.setPort(port());
        agent.setProtocol(Protocol.http);
        agent.setUsername(USER);
        agent.setPassword(IrtCipher.encrypt(PASSWORD));
        agent.setSecuredTestSystem(true);
        agent.getDeserializedAdditionalData().setTimezone(TimeZone.getDefault().getID());
        agent.serializeAdditionalData();
        agentDao.insert(agent, false);
        return agent;
    }

    /**
     * The integration object of an ICO as synchronisation stores it (exactly once), with the
     * tracked object of the ICO (or null) and its sender and receiver channels.
     */
    public static IntegrationObject integrationObject(ProIntegrationObjectDataMapper dataMapper, IntegrationObjectDao integrationObjectDao,
                                                      Agent agent, MessageHeaderID header, String trackedObjectId,
                                                      ChannelInfo senderChannel, Set<ChannelInfo> receiverChannels) {
        ProIntegrationObjectData objectData = new ProIntegrationObjectData();
        objectData.setHeader(header);
        objectData.setProcessingTypeShortName(ProcessingType.EXACTLY_ONCE.getShortName());
        ProIntegrationObjectData.AdditionalData additionalData = new ProIntegrationObjectData.AdditionalData();
        additionalData.setScenarioProcessingType(ProcessingType.EXACTLY_ONCE);
        additionalData.setTrackedObjectId(trackedObjectId);
        additionalData.setWildcard(false);
        additionalData.setSenderChannel(senderChannel);
        additionalData.setReceiverChannels(new HashSet<>(receiverChannels));
        objectData.setAdditionalData(ProIntegrationObjectData.serializeAdditionalData(additionalData));
        dataMapper.insert(objectData);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(agent.getOrganizationId());
        integrationObject.setAgentId(agent.getId());
        integrationObject.setProObjectDataId(objectData.getId());
        integrationObject.setObjectType(IntegrationObjectType.ICO);
        integrationObject.setTitle(ProIntegrationObjectData.getStringifiedHeader(header));
        integrationObject.setHash(ProIntegrationObjectData.buildHash(header));
        integrationObjectDao.insert(integrationObject, false);
        return integrationObject;
    }
}
