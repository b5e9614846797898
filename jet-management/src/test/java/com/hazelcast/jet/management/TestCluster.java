package com.hazelcast.jet.management;

import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemXmlConfig;
import com.hazelcast.jet.Jet;
import com.hazelcast.jet.JetInstance;
import com.hazelcast.jet.config.JetConfig;
import com.hazelcast.jet.pipeline.Pipeline;
import com.hazelcast.jet.pipeline.Sinks;
import com.hazelcast.jet.pipeline.SourceBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** A real Jet 0.7.2 member on 127.0.0.1 for the tests, configured from member/hazelcast.xml. */
final class TestCluster {

    private TestCluster() {
    }

    /** A port on 127.0.0.1 that nothing listens on right now. */
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a member from the README's member/hazelcast.xml, moved to {@code port}, metrics every second. */
    static JetInstance startMember(int port) throws IOException {
        Config config = new FileSystemXmlConfig("member/hazelcast.xml");
        config.setInstanceName("jet-management-test-member");
        config.getNetworkConfig().setPort(port);
        config.getNetworkConfig().getJoin().getTcpIpConfig().clear().addMember("127.0.0.1:" + port);
        JetConfig jetConfig = new JetConfig().setHazelcastConfig(config);
        jetConfig.getMetricsConfig().setCollectionIntervalSeconds(1);
        return Jet.newJetInstance(jetConfig);
    }

    /** An endless job: a source counting up (about 200 items/s), doubled, into a no-op sink. */
    static Pipeline countingPipeline() {
        Pipeline p = Pipeline.create();
        p.drawFrom(SourceBuilder.stream("ticker", ctx -> new long[1])
                                .<Long>fillBufferFn((counter, buf) -> {
                                    buf.add(counter[0]++);
                                    LockSupport.parkNanos(5_000_000);
                                })
                                .build())
         .map(x -> x * 2)
         .drainTo(Sinks.noop());
        return p;
    }

    /** Waits up to {@code timeout} for {@code condition}. */
    static void await(Duration timeout, String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
