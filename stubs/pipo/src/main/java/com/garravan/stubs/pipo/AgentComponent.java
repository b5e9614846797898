// Stand-in for a SAP PI/PO system (not the real server): the recording and stored-message web
// services of irt's component on the PI host (/IrtRecordingService/IrtRecordingServiceBean and
// /IrtStoredMessageService/IrtStoredMessageServiceBean).
package com.garravan.stubs.pipo;

import com.garravan.stubs.pipo.PiPoStandIn.Reply;
import com.garravan.stubs.pipo.PiPoStandIn.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

/**
 * A recording activated for an ICO (named by the hash irt gives its key: MD5 of the six key parts
 * joined with '|', '*' counting as empty) captures the messages that the XI sender servlet then
 * delivers by that ICO, up to the recording's message count: each as two stored messages of one
 * group, the inbound one as sent (stage 1) and the outbound one as delivered to the receiver's
 * interface (stage 2), their payloads kept GZIP-compressed. A stored message's id is the MD5 of its
 * message id and stage, the external id under which irt keeps it and deletes it here. Stored
 * messages are handed out by id or recording request and deleted by id; deleting a recording's
 * entries stops it. With the integration type JMS set for a web application its messages would go
 * to irt's JMS queue, which this stand-in hasn't, so none is kept. A WS polling test message is
 * stored as sent; a JMS test is refused. No test run uploads messages here, so none is found.
 */
final class AgentComponent {

    private static final Set<String> STORED_MESSAGE_OPERATIONS = Set.of("GetStoredMessagesRequest", "DeleteStoredMessagesRequest",
        "GetUploadedMessageRequest");

    private static final class Recording {
        final String id;
        final String hash;
        final int messageCount;
        final String webAppId;
        int captured;

        Recording(String id, String hash, int messageCount, String webAppId) {
            this.id = id;
            this.hash = hash;
            this.messageCount = messageCount;
            this.webAppId = webAppId;
        }
    }

    private record Stored(String id, String webAppId, String recordingRequestId, OffsetDateTime creationDate, byte[] payload,
                          boolean compressed, int size, Map<String, String> metadata) {
    }

    private final List<Recording> recordings = new ArrayList<>();
    private final Map<String, Stored> stored = new LinkedHashMap<>();
    private final Map<String, String> integrationTypes = new HashMap<>();

    synchronized Reply soap(Request request, boolean storedMessageService) {
        Element payload = Xml.soapPayload(Xml.parse(request.body()));
        String operation = payload.getLocalName();
        String webAppId = Xml.text(payload, "WebApplicationId");
        String content = STORED_MESSAGE_OPERATIONS.contains(operation) != storedMessageService ? null : switch (operation) {
            case "ActivateRecordingRequest" -> {
                for (Element entry : Xml.children(payload, "RecordingIcoList")) {
                    String count = Xml.text(entry, "MessageCount");
                    recordings.add(new Recording(Xml.text(entry, "RecordingRequestID"), Xml.text(entry, "IntegrationObjectHash"),
                        count == null ? Integer.MAX_VALUE : Integer.parseInt(count), webAppId));
                }
                yield result(true, "Recording activated");
            }
            case "QueryRecordingRequest" -> {
                StringBuilder ids = new StringBuilder();
                recordings.stream().map(recording -> recording.id).distinct()
                    .forEach(id -> ids.append("<RecordingRequestIds>").append(Xml.escape(id)).append("</RecordingRequestIds>"));
                yield ids + result(true, recordings.size() + " recording entries");
            }
            case "DeleteRecordingRequest" -> {
                List<String> ids = Xml.texts(payload, "RecordingRequestIds");
                recordings.removeIf(recording -> ids.contains(recording.id));
                yield result(true, "Recording stopped");
            }
            case "TestRecordingRequest" -> {
                if (!"WS_POLLING".equals(Xml.text(payload, "IntegrationType"))) {
                    yield result(false, "No JMS queue is configured on this system");
                }
                byte[] message = Xml.text(payload, "TestMessage").getBytes(StandardCharsets.UTF_8);
                String id = UUID.randomUUID().toString();
                stored.put(id, new Stored(id, webAppId, null, OffsetDateTime.now(), message, false, message.length, Map.of()));
                yield result(true, id);
            }
            case "UpdateIntegrationTypeRequest" -> {
                integrationTypes.put(webAppId, Xml.text(payload, "IntegrationType"));
                yield result(true, "Integration type updated");
            }
            case "GetStoredMessagesRequest" -> storedMessages(payload, webAppId);
            case "DeleteStoredMessagesRequest" -> {
                int before = stored.size();
                stored.keySet().removeAll(Xml.texts(payload, "MessageIDs"));
                yield result(true, (before - stored.size()) + " stored messages deleted");
            }
            case "GetUploadedMessageRequest" -> "";
            default -> null;
        };
        if (content == null) {
            return Reply.fault("No operation found: " + operation);
        }
        String root = operation.replace("Request", "Response");
        return Reply.soap("<ns:" + root + " xmlns:ns=\"" + payload.getNamespaceURI() + "\">" + content + "</ns:" + root + ">");
    }

    /** Called for a message that the XI sender servlet delivers by the given ICO. */
    synchronized void capture(MessageMonitor.Message message, Directory.Entry configuration) {
        List<String> key = new ArrayList<>();
        for (String part : List.of("SenderPartyID", "SenderComponentID", "InterfaceName", "InterfaceNamespace", "ReceiverPartyID",
            "ReceiverComponentID")) {
            key.add(configuration.keyFields.getOrDefault(part, "").replace("*", ""));
        }
        String hash = md5(String.join("|", key));
        for (Recording recording : recordings) {
            if (recording.hash.equals(hash) && recording.captured < recording.messageCount
                && !"JMS".equals(integrationTypes.get(recording.webAppId))) {
                recording.captured++;
                String groupId = UUID.randomUUID().toString();
                Element receiverInterface = Xml.child(Xml.child(Xml.child(configuration.object, "ReceiverInterfaces"), "ReceiverInterfaceRule"),
                    "Interface");
                store(recording, message, groupId, "I", "1", message.interfaceName, message.interfaceNamespace);
                store(recording, message, groupId, "O", "2", receiverInterface == null ? message.interfaceName : Xml.text(receiverInterface, "Name"),
                    receiverInterface == null ? message.interfaceNamespace : Xml.text(receiverInterface, "Namespace"));
                return;
            }
        }
    }

    private void store(Recording recording, MessageMonitor.Message message, String groupId, String direction, String stage,
                       String interfaceName, String interfaceNamespace) {
        String id = md5(message.id + stage);
        Map<String, String> metadata = new TreeMap<>(Map.of("mode", "RECORD", "messageId", message.id, "stage", stage, "groupId", groupId,
            "storedMessageId", id, "webAppId", recording.webAppId, "direction", direction, "objectType", "ICO",
            "processingType", message.qualityOfService, "orderNum", "1"));
        metadata.putAll(Map.of("fromParty", Objects.toString(message.senderParty, ""), "fromService", message.senderName,
            "interfaceName", interfaceName, "interfaceNamespace", interfaceNamespace, "toParty", message.receiverParty,
            "toService", message.receiverName, "recordingRequestId", recording.id));
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(compressed)) {
            out.write(message.payload);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        stored.put(id, new Stored(id, recording.webAppId, recording.id, OffsetDateTime.now(), compressed.toByteArray(), true,
            message.payload.length, metadata));
    }

    /** The stored messages of the web application with the given ids or of the given recording requests. */
    private String storedMessages(Element payload, String webAppId) {
        List<String> ids = Xml.texts(Xml.child(payload, "MessageIds"), "Id");
        List<String> recordingIds = Xml.texts(Xml.child(payload, "RecordingRequestIds"), "Id");
        boolean withMetadata = "true".equals(Xml.text(payload, "InitMetadata"));
        boolean withPayload = "true".equals(Xml.text(payload, "InitPayload"));
        StringBuilder out = new StringBuilder("<StoredMessages>");
        for (Stored message : stored.values()) {
            if (!Objects.equals(message.webAppId(), webAppId) || !(ids.contains(message.id()) || recordingIds.contains(message.recordingRequestId()))) {
                continue;
            }
            out.append("<Message><MessageId>").append(message.id()).append("</MessageId><WebAppId>").append(Xml.escape(webAppId))
                .append("</WebAppId>");
            if (message.recordingRequestId() != null) {
                out.append("<RecordingRequestId>").append(Xml.escape(message.recordingRequestId())).append("</RecordingRequestId>");
            }
            out.append("<MessageSize>").append(message.size()).append("</MessageSize><CreationDate>").append(message.creationDate())
                .append("</CreationDate>");
            if (withPayload) {
                out.append("<Payload>").append(Base64.getEncoder().encodeToString(message.payload())).append("</Payload>");
            }
            out.append("<Compressed>").append(message.compressed()).append("</Compressed>");
            if (withMetadata) {
                out.append("<Metadata><values>");
                message.metadata().forEach((name, value) -> out.append("<entry><key>").append(name).append("</key><value>")
                    .append(Xml.escape(value)).append("</value></entry>"));
                out.append("</values></Metadata>");
            }
            out.append("</Message>");
        }
        return out.append("</StoredMessages>").toString();
    }

    private static String result(boolean success, String message) {
        return "<ResponseMessage>" + Xml.escape(message) + "</ResponseMessage><ResponseCode>" + (success ? "SUCCESS" : "ERROR")
            + "</ResponseCode>";
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
