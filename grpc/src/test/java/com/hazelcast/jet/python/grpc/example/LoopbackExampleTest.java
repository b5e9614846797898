package com.hazelcast.jet.python.grpc.example;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.hazelcast.jet.python.grpc.InputMessage;
import com.hazelcast.jet.python.grpc.JetToPythonGrpc;
import com.hazelcast.jet.python.grpc.JetToPythonTopLevel;
import com.hazelcast.jet.python.grpc.OutputMessage;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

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

    @Test
    void generatedMessagesUseTheTreesDescriptor() {
        FileDescriptorProto file = JetToPythonTopLevel.getDescriptor().toProto();
        assertEquals("jet-to-python.proto", file.getName());
        assertEquals("jet_to_python", file.getPackage());
        assertSame(JetToPythonTopLevel.getDescriptor().getMessageTypes().get(0), InputMessage.getDescriptor());
        assertSame(JetToPythonTopLevel.getDescriptor().getMessageTypes().get(1), OutputMessage.getDescriptor());
        assertEquals(MethodDescriptor.MethodType.BIDI_STREAMING, JetToPythonGrpc.getStreamingCallMethod().getType());
        assertEquals("jet_to_python.JetToPython/streamingCall",
                JetToPythonGrpc.getStreamingCallMethod().getFullMethodName());
    }
}
