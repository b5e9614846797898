/*
 * Defines the client and server bindings for one bidirectional streaming gRPC method that
 * exchanges InputMessage requests for OutputMessage responses. The method descriptor and the
 * service descriptor are each built lazily, once, under a lock on the class, and cached in
 * volatile fields. The service descriptor embeds the cached method descriptor, so both refer to
 * one instance. Clients get a stub from a factory method and open streams through the async stub.
 * Servers subclass the abstract base and bind it, and incoming calls then reach the subclass's
 * streamingCall through MethodHandlers, while schema suppliers tie both descriptors to the
 * protobuf file descriptor in JetToPythonTopLevel.
 */
package com.hazelcast.jet.python.grpc;

public final class JetToPythonGrpc {

  private JetToPythonGrpc() {}

  /**
   * Combined with "streamingCall" through generateFullMethodName, this forms the method path
   * "jet_to_python.JetToPython/streamingCall", which client and server must agree on.
   */
  public static final java.lang.String SERVICE_NAME = "jet_to_python.JetToPython";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.hazelcast.jet.python.grpc.InputMessage,
      com.hazelcast.jet.python.grpc.OutputMessage> getStreamingCallMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "streamingCall",
      requestType = com.hazelcast.jet.python.grpc.InputMessage.class,
      responseType = com.hazelcast.jet.python.grpc.OutputMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<com.hazelcast.jet.python.grpc.InputMessage,
      com.hazelcast.jet.python.grpc.OutputMessage> getStreamingCallMethod() {
    // Copying the volatile field into a local means the fast path does a single volatile read, and
    // the value returned is the one that was checked.
    io.grpc.MethodDescriptor<com.hazelcast.jet.python.grpc.InputMessage, com.hazelcast.jet.python.grpc.OutputMessage> getStreamingCallMethod;
    if ((getStreamingCallMethod = JetToPythonGrpc.getStreamingCallMethod) == null) {
      // Double-checked locking: the second null check inside the lock stops two threads that both
      // saw null from building two different descriptors.
      synchronized (JetToPythonGrpc.class) {
        if ((getStreamingCallMethod = JetToPythonGrpc.getStreamingCallMethod) == null) {
          // Sets the local and the shared field in one step; the marshallers built from the
          // default instances serialize and parse each message, and the schema supplier lets
          // reflection look the proto method up by name.
          JetToPythonGrpc.getStreamingCallMethod = getStreamingCallMethod =
              io.grpc.MethodDescriptor.<com.hazelcast.jet.python.grpc.InputMessage, com.hazelcast.jet.python.grpc.OutputMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "streamingCall"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.hazelcast.jet.python.grpc.InputMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.hazelcast.jet.python.grpc.OutputMessage.getDefaultInstance()))
              .setSchemaDescriptor(new JetToPythonMethodDescriptorSupplier("streamingCall"))
              .build();
        }
      }
    }
    return getStreamingCallMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static JetToPythonStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub create the first stub with default CallOptions;
    // later option changes go through the stub's own build override.
    io.grpc.stub.AbstractStub.StubFactory<JetToPythonStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<JetToPythonStub>() {
        @java.lang.Override
        public JetToPythonStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new JetToPythonStub(channel, callOptions);
        }
      };
    return JetToPythonStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static JetToPythonBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<JetToPythonBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<JetToPythonBlockingStub>() {
        @java.lang.Override
        public JetToPythonBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new JetToPythonBlockingStub(channel, callOptions);
        }
      };
    return JetToPythonBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static JetToPythonFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<JetToPythonFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<JetToPythonFutureStub>() {
        @java.lang.Override
        public JetToPythonFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new JetToPythonFutureStub(channel, callOptions);
        }
      };
    return JetToPythonFutureStub.newStub(factory, channel);
  }

  /**
   * Servers extend this class and override streamingCall; bindService is final, so subclasses
   * cannot change how the method is registered.
   */
  public static abstract class JetToPythonImplBase implements io.grpc.BindableService {

    public io.grpc.stub.StreamObserver<com.hazelcast.jet.python.grpc.InputMessage> streamingCall(
        io.grpc.stub.StreamObserver<com.hazelcast.jet.python.grpc.OutputMessage> responseObserver) {
      // By default each incoming stream is answered with an UNIMPLEMENTED status, so a subclass
      // that does not override this still binds but rejects every call.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getStreamingCallMethod(), responseObserver);
    }

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Registers the one method with a handler tagged METHODID_STREAMING_CALL; the service
      // descriptor and the method entry come from the same cached getters, so they hold the same
      // method descriptor instance.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getStreamingCallMethod(),
            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                com.hazelcast.jet.python.grpc.InputMessage,
                com.hazelcast.jet.python.grpc.OutputMessage>(
                  this, METHODID_STREAMING_CALL)))
          .build();
    }
  }

  /**
   * Stubs are immutable; each with-method on AbstractStub returns a copy produced by build,
   * carrying the new CallOptions.
   */
  public static final class JetToPythonStub extends io.grpc.stub.AbstractAsyncStub<JetToPythonStub> {
    private JetToPythonStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected JetToPythonStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new JetToPythonStub(channel, callOptions);
    }

    /**
     * Each invocation starts a new call on the channel; the caller sends requests through the
     * returned observer and ends its side with onCompleted, while OutputMessage values arrive on
     * responseObserver.
     */
    public io.grpc.stub.StreamObserver<com.hazelcast.jet.python.grpc.InputMessage> streamingCall(
        io.grpc.stub.StreamObserver<com.hazelcast.jet.python.grpc.OutputMessage> responseObserver) {
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getStreamingCallMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * build returns a fresh instance with the given channel and options, which AbstractStub uses
   * when options are changed.
   */
  public static final class JetToPythonBlockingStub extends io.grpc.stub.AbstractBlockingStub<JetToPythonBlockingStub> {
    private JetToPythonBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected JetToPythonBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new JetToPythonBlockingStub(channel, callOptions);
    }
  }

  public static final class JetToPythonFutureStub extends io.grpc.stub.AbstractFutureStub<JetToPythonFutureStub> {
    private JetToPythonFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected JetToPythonFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new JetToPythonFutureStub(channel, callOptions);
    }
  }

  /**
   * Passed to MethodHandlers to pick the service method a call dispatches to; this is the only id
   * defined, so any other value reaches the AssertionError branches.
   */
  private static final int METHODID_STREAMING_CALL = 0;

  /**
   * Implements all four server handler shapes so one class can serve any method kind; the server
   * adapter calls the invoke overload that matches the registered call type.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final JetToPythonImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(JetToPythonImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // bindService registers this handler only as a bidi streaming call, so this overload has no
      // cases and any call to it throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_STREAMING_CALL:
          // The unchecked casts hold because bindService pairs this handler only with the
          // InputMessage/OutputMessage method descriptor.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.streamingCall(
              (io.grpc.stub.StreamObserver<com.hazelcast.jet.python.grpc.OutputMessage>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies protobuf schema objects so reflection on the server can resolve the file, service and
   * method descriptors from JetToPythonTopLevel.
   */
  private static abstract class JetToPythonBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    JetToPythonBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.hazelcast.jet.python.grpc.JetToPythonTopLevel.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its short name within the file; findServiceByName returns null if
      // no service has that name.
      return getFileDescriptor().findServiceByName("JetToPython");
    }
  }

  private static final class JetToPythonFileDescriptorSupplier
      extends JetToPythonBaseDescriptorSupplier {
    JetToPythonFileDescriptorSupplier() {}
  }

  /**
   * Adds per-method lookup by name and serves as the schema descriptor attached to the
   * streamingCall method descriptor.
   */
  private static final class JetToPythonMethodDescriptorSupplier
      extends JetToPythonBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    JetToPythonMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, published with the same double-checked locking as the method
   * descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (JetToPythonGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Built once with the file-level schema supplier and the cached method descriptor, so
          // the method added here is the same object that bindService registers.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new JetToPythonFileDescriptorSupplier())
              .addMethod(getStreamingCallMethod())
              .build();
        }
      }
    }
    return result;
  }
}
