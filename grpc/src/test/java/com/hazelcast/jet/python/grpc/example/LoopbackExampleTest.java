/*
 * Sends three batches, one of them empty, through a loopback server and expects each back
 * upper-cased and in order.
 */
package com.hazelcast.jet.python.grpc.example;

import io.grpc.Server;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoopbackExampleTest {

    @Test
    void streamsInputMessagesAndReadsOutputMessagesBack() throws Exception {
        Server server = LoopbackExample.startServer();
        try {
            List<List<String>> answers = LoopbackExample.roundTrip(server.getPort(),
                    List.of(List.of("alpha", "beta"), List.of("gamma"), List.of()));
            assertEquals(List.of(List.of("ALPHA", "BETA"), List.of("GAMMA"), List.of()), answers);
        } finally {
            server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }
}
