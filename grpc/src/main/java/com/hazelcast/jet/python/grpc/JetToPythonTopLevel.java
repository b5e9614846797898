/*
 * Holds the protobuf file descriptor for the message and service definitions, built once in the
 * static initializer from serialized descriptor data with no dependency files. The initializer
 * then takes the two message types by their position in that descriptor and builds a field
 * accessor table for each, which the generated message classes use for reflective field access.
 * getDescriptor exposes the file descriptor to the gRPC descriptor suppliers.
 */
package com.hazelcast.jet.python.grpc;

public final class JetToPythonTopLevel {
  private JetToPythonTopLevel() {}
  /**
   * The file declares no extensions, so there is nothing to register.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // Casting to the lite registry routes both overloads to the single empty body.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_jet_to_python_InputMessage_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_jet_to_python_InputMessage_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_jet_to_python_OutputMessage_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_jet_to_python_OutputMessage_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    java.lang.String[] descriptorData = {
      "\n\023jet-to-python.proto\022\rjet_to_python\"\"\n\014I" +
      "nputMessage\022\022\n\ninputValue\030\001 \003(\t\"$\n\rOutpu" +
      "tMessage\022\023\n\013outputValue\030\001 \003(\t2_\n\013JetToPy" +
      "thon\022P\n\rstreamingCall\022\033.jet_to_python.In" +
      "putMessage\032\034.jet_to_python.OutputMessage" +
      "\"\000(\0010\001B6\n\035com.hazelcast.jet.python.grpc" +
      "B\023JetToPythonTopLevelP\001b\006proto3"
    };
    // The empty dependency array means the descriptor is built without any imported proto files.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Indices 0 and 1 follow the order in which the messages are declared in the serialized
    // descriptor, so reordering them there would swap these lookups.
    internal_static_jet_to_python_InputMessage_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // "InputValue" is the camel-case field name that the accessor table uses to find the generated
    // getter and setter methods.
    internal_static_jet_to_python_InputMessage_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_jet_to_python_InputMessage_descriptor,
        new java.lang.String[] { "InputValue", });
    internal_static_jet_to_python_OutputMessage_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_jet_to_python_OutputMessage_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_jet_to_python_OutputMessage_descriptor,
        new java.lang.String[] { "OutputValue", });
  }
}
