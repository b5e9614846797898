// Stand-in for a SAP PI/PO system (not the real server): the adapter engine's message side - the XI
// sender servlet that takes messages in (and hands delivered ones to the recordings), adapter message
// monitoring (/AdapterMessageMonitoring/basic) and the message overview servlet
// (/mdt/messageoverviewqueryservlet) that report on them.
package com.garravan.stubs.pipo;

import com.garravan.stubs.pipo.PiPoStandIn.Reply;
import com.garravan.stubs.pipo.PiPoStandIn.Request;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A message sent to the XI sender servlet is routed by the integrated configuration of its sender
 * and interface: with one it is delivered (status success) to the configuration's receiver, without
 * one it stays in error (systemError, restartable and cancelable) as an adapter engine leaves a
 * message it can't route. Resending routes it again; cancelling ends it.
 */
final class MessageMonitor {

    private static final String AMM = "urn:AdapterMessageMonitoringVi";
    private static final String NAMESPACES = " xmlns=\"" + AMM + "\" xmlns:d=\"urn:DefaultNamespace\""
        + " xmlns:w=\"urn:com.sap.aii.mdt.server.adapterframework.ws\" xmlns:a=\"urn:com.sap.aii.mdt.api.data\"";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final List<String> OVERVIEW_COLUMNS = List.of("Scenario Identifier", "Sender Partner", "Sender Component",
        "Receiver Partner", "Receiver Component", "Interface", "System Error", "Waiting", "To Be Delivered", "Delivering", "Holding",
        "Copied", "Successful", "Canceled with Errors");
    private static final List<String> OVERVIEW_STATUSES = List.of("systemError", "waiting", "toBeDelivered", "delivering", "holding",
        "copied", "success", "canceled");

    /** One message as the adapter engine logs it. */
    static final class Message {
        String id;
        String key;
        String qualityOfService;
        String status;
        String senderParty;
        String senderName;
        String receiverParty;
        String receiverName;
        String interfaceName;
        String interfaceNamespace;
        String scenarioIdentifier;
        String connectionName;
        OffsetDateTime startTime;
        OffsetDateTime endTime;
        long timesFailed;
        byte[] loggedBytes;
        byte[] payload;
        final List<String[]> log = new ArrayList<>();

        void log(String status, String text) {
            log.add(new String[] {status, text, OffsetDateTime.now().toString()});
        }
    }

    private final Directory directory;
    private final AgentComponent agentComponent;
    private final List<Message> messages = new ArrayList<>();

    MessageMonitor(Directory directory, AgentComponent agentComponent) {
        this.directory = directory;
        this.agentComponent = agentComponent;
    }

    /** POST /XISOAPAdapter/MessageServlet?channel=party:component:channel with an XI 3.0 multipart message. */
    synchronized Reply receive(Request request) {
        Matcher boundary = BOUNDARY.matcher(Objects.toString(request.contentType(), ""));
        if (!boundary.find()) {
            return Reply.fault("An XI message must be multipart");
        }
        String body = new String(request.body(), StandardCharsets.ISO_8859_1);
        String[] parts = body.split(Pattern.quote("--" + boundary.group(1)));
        if (parts.length < 3) {
            return Reply.fault("The XI message has no header part");
        }
        int envelopeStart = parts[1].indexOf('<');
        Element header = Xml.child(Xml.parse(parts[1].substring(envelopeStart).trim().getBytes(StandardCharsets.ISO_8859_1))
            .getDocumentElement(), "Header");
        Element main = Xml.child(header, "Main");
        Element sender = Xml.child(main, "Sender");
        Element receiver = Xml.child(main, "Receiver");
        Element anInterface = Xml.child(main, "Interface");
        Message message = new Message();
        message.id = Xml.text(main, "MessageId");
        message.qualityOfService = shortQualityOfService(Xml.text(Xml.child(header, "ReliableMessaging"), "QualityOfService"));
        message.key = message.id + "\\OUTBOUND\\0\\" + message.qualityOfService + "\\0\\";
        message.senderParty = Xml.text(sender, "Party");
        message.senderName = Xml.text(sender, "Service");
        message.receiverParty = Objects.toString(Xml.text(receiver, "Party"), "");
        message.receiverName = Objects.toString(Xml.text(receiver, "Service"), "");
        message.interfaceName = anInterface == null ? null : anInterface.getTextContent().trim();
        message.interfaceNamespace = anInterface == null ? null : anInterface.getAttribute("namespace");
        message.connectionName = "SOAP_http://sap.com/xi/XI/Message/30";
        message.startTime = OffsetDateTime.now();
        message.loggedBytes = ("content-type:multipart/related; boundary=" + boundary.group(1) + ";\r\n\r\n" + body)
            .getBytes(StandardCharsets.ISO_8859_1);
        String payloadPart = parts[2];
        message.payload = payloadPart.substring(payloadPart.indexOf("\r\n\r\n") + 4, payloadPart.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        message.log("success", "Message received by channel " + request.query().get("channel"));
        route(message);
        messages.add(message);
        return new Reply(200, "text/xml; charset=utf-8", new byte[0]);
    }

    private void route(Message message) {
        Map<String, String> header = new TreeMap<>();
        header.put("SenderPartyID", Objects.toString(message.senderParty, ""));
        header.put("SenderComponentID", Objects.toString(message.senderName, ""));
        header.put("InterfaceName", Objects.toString(message.interfaceName, ""));
        header.put("InterfaceNamespace", Objects.toString(message.interfaceNamespace, ""));
        List<Directory.Entry> configurations = directory.find("IntegratedConfiguration", header);
        if (configurations.isEmpty()) {
            message.status = "systemError";
            message.timesFailed++;
            message.log("error", "No receiver could be determined: no integrated configuration for " + Directory.key(header));
            return;
        }
        Directory.Entry configuration = configurations.get(0);
        message.scenarioIdentifier = "dir://ICO/" + configuration.oid;
        if (message.receiverName.isEmpty()) {
            Element receiver = Xml.child(Xml.child(Xml.child(configuration.object, "Receivers"), "ReceiverRule"), "Receiver");
            message.receiverParty = Objects.toString(Xml.text(receiver, "PartyID"), "");
            message.receiverName = Objects.toString(Xml.text(receiver, "ComponentID"), "");
        }
        message.status = "success";
        message.endTime = OffsetDateTime.now();
        message.log("success", "Message delivered to " + message.receiverName);
        agentComponent.capture(message, configuration);
    }

    private static String shortQualityOfService(String title) {
        return switch (Objects.toString(title, "")) {
            case "ExactlyOnce" -> "EO";
            case "ExactlyOnceInOrder" -> "EOIO";
            case "BestEffort" -> "BE";
            default -> title;
        };
    }

    /** The adapter message monitoring web service. */
    synchronized Reply soap(Request request) {
        Element payload = Xml.soapPayload(Xml.parse(request.body()));
        String operation = payload.getLocalName();
        StringBuilder response = new StringBuilder();
        switch (operation) {
            case "getMessageList" -> messageList(payload, response);
            // getMessagesWithSuccessors returns here only the messages whose IDs were asked for,
            // exactly as getMessagesByIDs does. The real adapter message monitoring also returns
            // the successor messages of each one.
            case "getMessagesByIDs", "getMessagesWithSuccessors" -> {
                List<String> ids = Xml.texts(Xml.child(payload, "messageIds"), "String");
                response.append("<d:list>");
                messages.stream().filter(message -> ids.contains(message.id))
                    .forEach(message -> response.append(adapterFrameworkData(message)));
                response.append("</d:list>");
            }
            case "getLoggedMessageBytes", "getMessageBytesJavaLangStringBoolean" -> {
                Message message = byKey(Xml.text(payload, "messageKey"));
                if (message == null) {
                    return Reply.soap("<" + operation + "Response" + NAMESPACES + "/>");
                }
                response.append(Base64.getEncoder().encodeToString(message.loggedBytes));
            }
            case "getLogEntries" -> {
                Message message = byKey(Xml.text(payload, "messageKey"));
                for (String[] entry : message == null ? List.<String[]>of() : message.log) {
                    response.append("<a:AuditLogEntryData><a:localizedText>").append(Xml.escape(entry[1])).append("</a:localizedText><a:status>")
                        .append(entry[0]).append("</a:status><a:timeStamp>").append(entry[2]).append("</a:timeStamp></a:AuditLogEntryData>");
                }
            }
            case "resendMessages", "cancelMessages" -> {
                response.append("<d:resultList>");
                for (String key : Xml.texts(Xml.child(payload, "messageKeys"), "String")) {
                    response.append("<w:AdminActionResult>").append(operation.equals("resendMessages") ? resend(key) : cancel(key, false))
                        .append("</w:AdminActionResult>");
                }
                response.append("</d:resultList>");
            }
            // failEoioMessage here only marks the one EOIO message canceled. Nothing else in its
            // sequence is touched or restarted, though the log text says so. In the real adapter
            // engine, setting an EOIO message to failed lets the messages queued behind it go on.
            case "failEoioMessage" -> response.append(cancel(Xml.text(payload, "messageKey"), true));
            case "getIntegrationFlows" -> {
                for (Directory.Entry entry : directory.find("IntegratedConfiguration", Map.of())) {
                    response.append("<w:IntegrationFlow><w:id>dir://ICO/").append(entry.oid).append("</w:id><w:name>")
                        .append(Xml.escape(Directory.key(entry.keyFields))).append("</w:name></w:IntegrationFlow>");
                }
            }
            default -> {
                return Reply.fault("No operation found: " + operation);
            }
        }
        return Reply.soap("<" + operation + "Response" + NAMESPACES + "><Response>" + response + "</Response></" + operation + "Response>");
    }

    /**
     * Messages that meet the filter, newest first, at most maxMessages of them. When more meet it,
     * the answer's date is the start of the last one given (the bound of the next page); without
     * maxMessages the date is the server's current time.
     */
    private void messageList(Element payload, StringBuilder response) {
        Element filter = Xml.child(payload, "filter");
        String maxMessages = Xml.text(payload, "maxMessages");
        List<Message> found = new ArrayList<>();
        for (Message message : messages) {
            if (filter == null || meets(message, filter)) {
                found.add(message);
            }
        }
        found.sort(Comparator.comparing((Message message) -> message.startTime).reversed());
        String date = null;
        if (maxMessages == null) {
            date = OffsetDateTime.now().toString();
        } else if (found.size() > Integer.parseInt(maxMessages)) {
            found = found.subList(0, Integer.parseInt(maxMessages));
            date = found.get(found.size() - 1).startTime.toString();
        }
        if (date != null) {
            response.append("<d:date>").append(date).append("</d:date>");
        }
        response.append("<d:list>");
        found.forEach(message -> response.append(adapterFrameworkData(message)));
        response.append("</d:list>");
    }

    private boolean meets(Message message, Element filter) {
        String from = Xml.text(filter, "fromTime");
        String to = Xml.text(filter, "toTime");
        List<String> statuses = Xml.texts(Xml.child(filter, "statuses"), "String");
        List<String> scenarios = Xml.texts(Xml.child(filter, "scenarioIDs"), "String");
        boolean meets = (from == null || !message.startTime.isBefore(OffsetDateTime.parse(from)))
            && (to == null || !message.startTime.isAfter(OffsetDateTime.parse(to)))
            && (statuses.isEmpty() || statuses.contains(message.status))
            && (scenarios.isEmpty() || scenarios.contains(message.scenarioIdentifier));
        Map<String, Function<Message, String>> fields = Map.of("messageID", m -> m.id, "messageKey", m -> m.key,
            "qualityOfService", m -> m.qualityOfService, "senderName", m -> m.senderName, "receiverName", m -> m.receiverName,
            "status", m -> m.status, "direction", m -> "OUTBOUND");
        for (Map.Entry<String, Function<Message, String>> field : fields.entrySet()) {
            String wanted = Xml.text(filter, field.getKey());
            meets &= wanted == null || wanted.equals(field.getValue().apply(message));
        }
        for (String name : List.of("interface", "senderInterface", "receiverInterface")) {
            Element wanted = Xml.child(filter, name);
            meets &= wanted == null || (Objects.equals(Xml.text(wanted, "name"), message.interfaceName)
                && Objects.equals(Xml.text(wanted, "namespace"), message.interfaceNamespace));
        }
        String senderParty = Xml.text(Xml.child(filter, "senderParty"), "name");
        String receiverParty = Xml.text(Xml.child(filter, "receiverParty"), "name");
        return meets && (senderParty == null || senderParty.equals(Objects.toString(message.senderParty, "")))
            && (receiverParty == null || receiverParty.equals(message.receiverParty));
    }

    private String resend(String key) {
        Message message = byKey(key);
        if (message == null || !isOpen(message)) {
            return result(key, false, message == null ? "Message not found" : "Message in status " + message.status + " can't be restarted");
        }
        message.log("success", "Message restarted by the administrator");
        route(message);
        return result(key, true, "Message restarted, status " + message.status);
    }

    private String cancel(String key, boolean eoio) {
        Message message = byKey(key);
        if (message == null || !isOpen(message) || (eoio && !"EOIO".equals(message.qualityOfService))) {
            return result(key, false, message == null ? "Message not found" : "Message in status " + message.status + " can't be cancelled");
        }
        message.status = "canceled";
        message.endTime = OffsetDateTime.now();
        message.log("success", eoio ? "EOIO message set to failed, its successor restarted" : "Message cancelled by the administrator");
        return result(key, true, "Message cancelled");
    }

    private static boolean isOpen(Message message) {
        return !message.status.equals("success") && !message.status.equals("canceled");
    }

    /** The fields of an AdminActionResult. */
    private static String result(String key, boolean successful, String text) {
        return "<w:messageKey>" + Xml.escape(key) + "</w:messageKey><w:resultCode>" + (successful ? "OK" : "ERROR")
            + "</w:resultCode><w:resultText>" + Xml.escape(text) + "</w:resultText><w:successful>" + successful + "</w:successful>";
    }

    private String adapterFrameworkData(Message message) {
        boolean open = isOpen(message);
        StringBuilder afd = new StringBuilder("<w:AdapterFrameworkData>");
        afd.append("<w:cancelable><a:value>").append(open).append("</a:value></w:cancelable>");
        element(afd, "connectionName", message.connectionName);
        // Every message is reported with direction OUTBOUND, and a direction filter in
        // getMessageList is matched against that value too. The real adapter engine logs both
        // inbound and outbound messages.
        element(afd, "direction", "OUTBOUND");
        element(afd, "endTime", message.endTime == null ? null : message.endTime.toString());
        afd.append("<w:interface><a:name>").append(Xml.escape(message.interfaceName)).append("</a:name><a:namespace>")
            .append(Xml.escape(message.interfaceNamespace)).append("</a:namespace></w:interface>");
        element(afd, "messageID", message.id);
        element(afd, "messageKey", message.key);
        element(afd, "protocol", "XI");
        element(afd, "qualityOfService", message.qualityOfService);
        element(afd, "receiverName", message.receiverName);
        afd.append("<w:receiverParty><a:name>").append(Xml.escape(message.receiverParty)).append("</a:name></w:receiverParty>");
        afd.append("<w:restartable><a:value>").append(open).append("</a:value></w:restartable>");
        element(afd, "scenarioIdentifier", message.scenarioIdentifier);
        afd.append("<w:senderInterface><a:name>").append(Xml.escape(message.interfaceName)).append("</a:name><a:namespace>")
            .append(Xml.escape(message.interfaceNamespace)).append("</a:namespace></w:senderInterface>");
        element(afd, "senderName", message.senderName);
        afd.append("<w:senderParty><a:name>").append(Xml.escape(Objects.toString(message.senderParty, ""))).append("</a:name></w:senderParty>");
        element(afd, "startTime", message.startTime.toString());
        element(afd, "status", message.status);
        element(afd, "timesFailed", String.valueOf(message.timesFailed));
        return afd.append("</w:AdapterFrameworkData>").toString();
    }

    private static void element(StringBuilder out, String name, String value) {
        if (value != null) {
            out.append("<w:").append(name).append('>').append(Xml.escape(value)).append("</w:").append(name).append('>');
        }
    }

    private Message byKey(String key) {
        return messages.stream().filter(message -> message.key.equals(key)).findFirst().orElse(null);
    }

    /**
     * GET /mdt/messageoverviewqueryservlet: without parameters the components; with component and
     * view the periods (the monthly intervals newest first); with begin and end the message counts
     * per scenario, sender, receiver and interface by status.
     */
    synchronized Reply overview(Request request) {
        Map<String, String> query = request.query();
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MessageStatistics>");
        if (query.get("component") == null) {
            // The component list is always these two names. The real servlet lists the components
            // of the system it runs on.
            out.append("<XIComponents><Component>af.pipo.standin</Component><Component>is.pipo.standin</Component></XIComponents>");
        } else if (query.get("begin") == null) {
            LocalDate month = LocalDate.now().withDayOfMonth(1);
            LocalDate day = LocalDate.now();
            out.append("<Periods><Period><Type>DAILY</Type>").append(interval(day.atStartOfDay(), day.plusDays(1).atStartOfDay()))
                .append(interval(day.minusDays(1).atStartOfDay(), day.atStartOfDay())).append("</Period><Period><Type>MONTHLY</Type>")
                .append(interval(month.atStartOfDay(), month.plusMonths(1).atStartOfDay()))
                .append(interval(month.minusMonths(1).atStartOfDay(), month.atStartOfDay())).append("</Period></Periods>");
        } else {
            LocalDateTime begin = LocalDateTime.parse(query.get("begin"));
            LocalDateTime end = LocalDateTime.parse(query.get("end"));
            Map<List<String>, long[]> counts = new LinkedHashMap<>();
            for (Message message : messages) {
                LocalDateTime start = message.startTime.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
                if (!start.isBefore(begin) && start.isBefore(end)) {
                    List<String> row = List.of(Objects.toString(message.scenarioIdentifier, ""), Objects.toString(message.senderParty, ""),
                        message.senderName, message.receiverParty, message.receiverName, message.interfaceName);
                    counts.computeIfAbsent(row, r -> new long[OVERVIEW_STATUSES.size()])[OVERVIEW_STATUSES.indexOf(message.status)]++;
                }
            }
            out.append("<Result><Code>OK</Code><Details/><Text/></Result><Data><ColumnNames>");
            OVERVIEW_COLUMNS.forEach(column -> out.append("<Column>").append(column).append("</Column>"));
            out.append("</ColumnNames>").append(counts.isEmpty() ? "" : "<DataRows>");
            counts.forEach((row, statusCounts) -> {
                out.append("<Row>");
                row.forEach(value -> out.append("<Entry>").append(Xml.escape(value)).append("</Entry>"));
                for (long count : statusCounts) {
                    out.append("<Entry>").append(count).append("</Entry>");
                }
                out.append("</Row>");
            });
            out.append(counts.isEmpty() ? "" : "</DataRows>").append("</Data>");
        }
        return Reply.xml(200, out.append("</MessageStatistics>").toString());
    }

    private static String interval(LocalDateTime begin, LocalDateTime end) {
        return "<Interval><Begin>" + begin + "</Begin><End>" + end + "</End></Interval>";
    }
}
