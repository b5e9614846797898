/*
 * Singleton that connects a Hazelcast client to the IMDG cluster. It registers a listener that
 * restarts the client after an unexpected shutdown, and passes the live instance to ImdgService.
 */
package com.fendenex.environet.evo.imdg;

import com.fendenex.environet.evo.EvoLogger;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;

/**
 * Connects this application as a client to the IMDG server (host and port from the system
 * properties imdg.server.host and imdg.server.port) and hands the connection to ImdgService.
 */
public class ImdgClientManager extends ImdgManager {

    private static final ImdgClientManager INSTANCE = new ImdgClientManager();

    private ImdgClientManager() {
    }

    public static ImdgClientManager getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void startup() {
        // Together with synchronized, this check makes startup idempotent. A second call, or a
        // restart attempt while the client still runs, returns without creating another client.
        if (hazelcastInstance != null && hazelcastInstance.getLifecycleService().isRunning()) {
            return;
        }
        ClientConfig config = new ClientConfig();
        config.setClusterName(getImdgGroupName());
        config.setInstanceName(getImdgServerInstanceName() + "-client");
        // The address is built as host:port from the inherited getters; for example, host h and
        // port 5701 give h:5701.
        config.getNetworkConfig().addAddress(getServerHost() + ":" + getServerPort());
        hazelcastInstance = HazelcastClient.newHazelcastClient(config);
        restartListener = new ImdgRestartListener(this);
        hazelcastInstance.getLifecycleService().addLifecycleListener(restartListener);
        ImdgService.getInstance().initialize(hazelcastInstance);
        EvoLogger.info("Connected to IMDG server " + getServerHost() + ":" + getServerPort());
    }
}
