package com.hazelcast.jet.management.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/** Small helpers of the management center. */
public final class Util {

    private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);
    private static final AtomicBoolean JAVA9_WARNING_LOGGED = new AtomicBoolean();

    private Util() {
    }

    /**
     * Warns, once per run, that no member reports {@code os.processCpuLoad}. On Java 9 and later a
     * Jet 0.7 member can read the process CPU load only when started with
     * {@code --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED}.
     */
    public static void logJava9Warning() {
        if (JAVA9_WARNING_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn("No member reports the metric os.processCpuLoad, so the CPU usage chart stays empty. "
                    + "Members running on Java 9 or later need the JVM option "
                    + "--add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED to report it.");
        }
    }
}
