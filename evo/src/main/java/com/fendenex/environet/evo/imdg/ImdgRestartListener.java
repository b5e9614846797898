/*
 * Listens to a Hazelcast instance's lifecycle. On SHUTDOWN, it calls the manager's startup on a
 * new daemon thread, unless setAllowShutdown(true) was called first.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

/**
 * Restarts the IMDG client when its connection ends without a requested shutdown.
 */
public class ImdgRestartListener implements LifecycleListener {

    private final ImdgManager manager;
    private volatile boolean allowShutdown;

    public ImdgRestartListener(ImdgManager manager) {
        this.manager = manager;
    }

    public void setAllowShutdown(boolean allowShutdown) {
        this.allowShutdown = allowShutdown;
    }

    @Override
    public void stateChanged(LifecycleEvent event) {
        if (event.getState() == LifecycleEvent.LifecycleState.SHUTDOWN && !allowShutdown) {
            // A separate thread keeps startup from running inside the listener callback. Making it
            // a daemon means it does not keep the JVM alive.
            Thread restart = new Thread(manager::startup, "imdg-restart");
            restart.setDaemon(true);
            restart.start();
        }
    }
}
