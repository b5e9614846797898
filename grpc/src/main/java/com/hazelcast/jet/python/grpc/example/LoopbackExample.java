package com.hazelcast.jet.python.grpc.example;

import com.hazelcast.jet.python.grpc.InputMessage;
import com.hazelcast.jet.python.grpc.JetToPythonGrpc;
import com.hazelcast.jet.python.grpc.OutputMessage;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Example of part 049: a loopback round trip through {@link JetToPythonGrpc}.
 * <p>
 * In Hazelcast Jet the JVM is the gRPC client and a Python worker is the server. Here a small Java
 * server stands in for that worker: for each {@link InputMessage} it answers one
 * {@link OutputMessage} holding the input values upper-cased. The client streams the batches
 * through the async stub's bidirectional {@code streamingCall} and reads the answers back.
 * <p>
 * Run: {@code java -cp <module jar and its dependencies> com.hazelcast.jet.python.grpc.example.LoopbackExample [value ...]}
 * (each argument is one batch; a comma splits a batch into several values).
 */
public final class LoopbackExample {

    private LoopbackExample() {
    }

    /** The stand-in worker: one OutputMessage per InputMessage, values upper-cased. */
    public static final class UpperCaseService extends JetToPythonGrpc.JetToPythonImplBase {
        @Override
        public StreamObserver<InputMessage> streamingCall(StreamObserver<OutputMessage> responses) {
            return new StreamObserver<>() {
                @Override
                public void onNext(InputMessage request) {
                    OutputMessage.Builder reply = OutputMessage.newBuilder();
                    for (String value : request.getInputValueList()) {
                        reply.addOutputValue(value.toUpperCase(Locale.ROOT));
                    }
                    responses.onNext(reply.build());
                }

                @Override
                public void onError(Throwable t) {
                    // The client gave up on the call; nothing is left to answer.
                }

                @Override
                public void onCompleted() {
                    responses.onCompleted();
                }
            };
        }
    }

    /** Starts the stand-in worker on the loopback address, on a free port. */
    public static Server startServer() throws IOException {
        return NettyServerBuilder
                .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                .addService(new UpperCaseService())
                .build()
                .start();
    }

    /**
     * Streams each batch as one InputMessage to the server on {@code port} (loopback) and returns
     * the OutputMessages' values in the order they came back.
     */
    public static List<List<String>> roundTrip(int port, List<List<String>> batches) throws Exception {
        ManagedChannel channel = NettyChannelBuilder
                .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .usePlaintext()
                .build();
        try {
            List<List<String>> answers = Collections.synchronizedList(new ArrayList<>());
            CompletableFuture<List<List<String>>> done = new CompletableFuture<>();
            StreamObserver<InputMessage> requests = JetToPythonGrpc.newStub(channel)
                    .streamingCall(new StreamObserver<OutputMessage>() {
                        @Override
                        public void onNext(OutputMessage reply) {
                            answers.add(List.copyOf(reply.getOutputValueList()));
                        }

                        @Override
                        public void onError(Throwable t) {
                            done.completeExceptionally(t);
                        }

                        @Override
                        public void onCompleted() {
                            done.complete(answers);
                        }
                    });
            for (List<String> batch : batches) {
                requests.onNext(InputMessage.newBuilder().addAllInputValue(batch).build());
            }
            requests.onCompleted();
            return done.get(30, TimeUnit.SECONDS);
        } finally {
            channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    public static void main(String[] args) throws Exception {
        List<List<String>> batches = new ArrayList<>();
        for (String arg : args) {
            batches.add(List.of(arg.split(",")));
        }
        if (batches.isEmpty()) {
            batches.add(List.of("a", "b"));
            batches.add(List.of("c"));
        }
        Server server = startServer();
        try {
            System.out.println("server on 127.0.0.1:" + server.getPort());
            List<List<String>> answers = roundTrip(server.getPort(), batches);
            for (int i = 0; i < batches.size(); i++) {
                System.out.println(batches.get(i) + " -> " + answers.get(i));
            }
        } finally {
            server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }
}
