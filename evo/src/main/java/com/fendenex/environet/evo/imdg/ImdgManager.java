/*
 * An abstract base for managing one Hazelcast instance, with a restart listener that subclasses
 * set up in their own startup(). It supplies the fixed group and instance names, and it reads the
 * server host and port from system properties, using defaults when they are not set. Shutdown can
 * safely be called more than once.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.HazelcastInstance;

public abstract class ImdgManager {

    private static final String IMDG_GROUP_NAME = "environet";
    private static final String IMDG_SERVER_INSTANCE_NAME = "environet";
    private static final String IMDG_SERVER_HOST_DEFAULT = "127.0.0.1";
    private static final int IMDG_SERVER_PORT_DEFAULT = 5710;
    private static final String IMDG_SERVER_HOST_PROPERTY = "imdg.server.host";
    private static final String IMDG_SERVER_PORT_PROPERTY = "imdg.server.port";

    HazelcastInstance hazelcastInstance;
    ImdgRestartListener restartListener;

    public abstract void startup();

    /**
     * The listener is told that shutdown is allowed before the lifecycle shutdown runs. The field
     * is then set to null, so a second call does nothing.
     */
    public void shutdown() {
        if (hazelcastInstance != null) {
            if (restartListener != null) {
                restartListener.setAllowShutdown(true);
            }
            hazelcastInstance.getLifecycleService().shutdown();
            hazelcastInstance = null;
        }
    }

    String getImdgGroupName() {
        return IMDG_GROUP_NAME;
    }
    String getImdgServerInstanceName() {
        return IMDG_SERVER_INSTANCE_NAME;
    }

    String getServerHost() {
        String serverHost = System.getProperty(IMDG_SERVER_HOST_PROPERTY);
        return serverHost != null ? serverHost : IMDG_SERVER_HOST_DEFAULT;
    }
    /**
     * If the port property is set but is not numeric, Integer.valueOf throws
     * NumberFormatException. For example, "5711" returns 5711, and an unset property returns 5710.
     */
    int getServerPort() {
        String serverPort =  System.getProperty(IMDG_SERVER_PORT_PROPERTY);
        return serverPort != null ? Integer.valueOf(serverPort) : IMDG_SERVER_PORT_DEFAULT;
    }

}
