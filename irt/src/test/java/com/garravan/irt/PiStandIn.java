package com.garravan.irt;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.IrtCipher;
import com.garravan.stubs.pipo.PiPoStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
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
}
