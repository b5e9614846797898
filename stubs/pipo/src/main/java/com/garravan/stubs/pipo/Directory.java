// Stand-in for a SAP PI/PO system (not the real server): the Integration Directory - its SOAP
// services (query, read, create, change, delete of each object type, change lists), their WSDLs,
// the HMI channel read and module-chain update, and the simple query of directory and repository.
package com.garravan.stubs.pipo;

import com.garravan.stubs.pipo.PiPoStandIn.Reply;
import com.garravan.stubs.pipo.PiPoStandIn.Request;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Directory objects live in memory, one map per object type keyed by the object's key element.
 * Changes made under a change list wait in it until the list is activated (or are dropped when it
 * is reverted); changes without a change list take effect at once. Deleted objects are kept as
 * such for the simple query's deleted mode.
 */
final class Directory {

    static final String NAMESPACE = "http://sap.com/xi/BASIS";

    private static final Set<String> SERVICES = Set.of("IntegratedConfiguration", "IntegratedConfiguration750", "CommunicationChannel",
        "BusinessComponent", "BusinessSystem", "CommunicationParty", "ConfigurationScenario", "InterfaceDetermination",
        "ReceiverDetermination", "ReceiverAgreement", "SenderAgreement", "ChangeList");

    /** Simple-query type ids of the directory and the object types they list. */
    private static final Map<String, List<String>> QUERY_TYPES = Map.of(
        "Party", List.of("CommunicationParty"),
        "Service", List.of("BusinessComponent", "BusinessSystem"),
        "Channel", List.of("CommunicationChannel"),
        "AllInOne", List.of("IntegratedConfiguration"),
        "RoutingRelation", List.of("ReceiverDetermination"),
        "MappingRelation", List.of("InterfaceDetermination"),
        "InboundBinding", List.of("SenderAgreement"),
        "OutboundBinding", List.of("ReceiverAgreement"),
        "DirectoryView", List.of("ConfigurationScenario"));

    /** Simple-query columns read from the object's key, and the key element each one names. */
    private static final Map<String, String> KEY_COLUMNS = Map.ofEntries(
        Map.entry("PARTY", "PartyID"), Map.entry("SERVICE", "ComponentID"), Map.entry("CHANNEL", "ChannelID"),
        Map.entry("FROMPARTY", "SenderPartyID"), Map.entry("FROMSRVC", "SenderComponentID"),
        Map.entry("FROMACTION", "InterfaceName"), Map.entry("FROMACTIONNS", "InterfaceNamespace"),
        Map.entry("ACTIONNAME", "InterfaceName"), Map.entry("ACTIONNS", "InterfaceNamespace"),
        Map.entry("TOPARTY", "ReceiverPartyID"), Map.entry("TOSRVC", "ReceiverComponentID"),
        Map.entry("DIRVIEW", "ConfigurationScenarioID"), Map.entry("DIR_VIEW_NAME", "ConfigurationScenarioID"));

    private static final List<String> HEADER_KEY = List.of("SenderPartyID", "SenderComponentID", "InterfaceName", "InterfaceNamespace",
        "ReceiverPartyID", "ReceiverComponentID");

    /** The fields of each object type's key, in the order of the key's elems in a simple-query reference. */
    private static final Map<String, List<String>> KEY_ORDER = Map.of(
        "CommunicationParty", List.of("PartyID"),
        "BusinessComponent", List.of("PartyID", "ComponentID"),
        "BusinessSystem", List.of("PartyID", "ComponentID"),
        "CommunicationChannel", List.of("PartyID", "ComponentID", "ChannelID"),
        "ConfigurationScenario", List.of("ConfigurationScenarioID"));

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /** One directory object: its current XML (no namespace, element named by its type) and bookkeeping. */
    static final class Entry {
        final String kind;
        final String key;
        final Map<String, String> keyFields;
        final String oid = UUID.randomUUID().toString().replace("-", "");
        Element object;
        String versionId;
        String modifyUser;
        LocalDateTime modifyDate;
        boolean deleted;

        Entry(String kind, String key, Map<String, String> keyFields) {
            this.kind = kind;
            this.key = key;
            this.keyFields = keyFields;
        }
    }

    private record Change(String kind, Element id, Element object) {
    }

    private static final class ChangeList {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String name;
        final List<Change> changes = new ArrayList<>();
    }

    private final Document store = Xml.newDocument();
    private final Map<String, Map<String, Entry>> objects = new LinkedHashMap<>();
    private final Map<String, ChangeList> changeLists = new LinkedHashMap<>();

    static String kindOf(String service) {
        return service.equals("IntegratedConfiguration750") ? "IntegratedConfiguration" : service;
    }

    static String idElementOf(String kind) {
        return kind.equals("CommunicationParty") ? "PartyID" : kind + "ID";
    }

    /** The key fields of a key element: its leaf children, or its own text under its own name. */
    static Map<String, String> keyFields(Element id) {
        Map<String, String> fields = new TreeMap<>();
        List<Element> leaves = Xml.children(id);
        if (leaves.isEmpty()) {
            fields.put(id.getLocalName(), id.getTextContent().trim());
        }
        for (Element leaf : leaves) {
            fields.put(leaf.getLocalName(), leaf.getTextContent().trim());
        }
        return fields;
    }

    /** Empty fields count as absent, so a key sent with or without its empty parties is the same key. */
    static String key(Map<String, String> fields) {
        StringBuilder key = new StringBuilder();
        fields.forEach((name, value) -> {
            if (!value.isEmpty()) {
                key.append(name).append('=').append(value).append('|');
            }
        });
        return key.toString();
    }

    /** The active (not deleted) objects of a type whose key fields equal the filter's non-empty ones. */
    synchronized List<Entry> find(String kind, Map<String, String> filter) {
        List<Entry> found = new ArrayList<>();
        for (Entry entry : objects.getOrDefault(kind, Map.of()).values()) {
            boolean matches = !entry.deleted;
            for (Map.Entry<String, String> field : filter.entrySet()) {
                String value = field.getValue();
                matches &= value.isEmpty() || value.equals("*") || value.equals(entry.keyFields.getOrDefault(field.getKey(), ""));
            }
            if (matches) {
                found.add(entry);
            }
        }
        return found;
    }

    Reply wsdl(String service) {
        if (!SERVICES.contains(service)) {
            return new Reply(404, "text/plain", ("No service " + service).getBytes(StandardCharsets.UTF_8));
        }
        // This WSDL names only the service, its port and the endpoint address, with no types,
        // messages, port type or binding. A real service WSDL describes its operations, so a
        // client that builds calls from the WSDL finds none here.
        return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsdl:definitions name=\"" + service + "In\" targetNamespace=\""
            + NAMESPACE + "\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">"
            + "<wsdl:service name=\"" + service + "InService\"><wsdl:port name=\"" + service + "InImplBeanPort\">"
            + "<soap:address location=\"/" + service + "InService/" + service + "InImplBean\"/></wsdl:port></wsdl:service></wsdl:definitions>");
    }

    synchronized Reply soap(String service, Request request) {
        if (!SERVICES.contains(service)) {
            return Reply.fault("No service " + service);
        }
        Element payload = Xml.soapPayload(Xml.parse(request.body()));
        String root = payload.getLocalName();
        if (!root.startsWith(service) || !root.endsWith("Request")) {
            return Reply.fault("Operation " + root + " is not offered by " + service);
        }
        String operation = root.substring(service.length(), root.length() - "Request".length());
        StringBuilder content = new StringBuilder();
        List<String> errors = new ArrayList<>();
        if (service.equals("ChangeList")) {
            changeList(operation, payload, request.user(), content, errors);
        } else {
            objects(service, operation, payload, request.user(), content, errors);
        }
        String response = service + operation + "Response";
        return Reply.soap("<ns:" + response + " xmlns:ns=\"" + NAMESPACE + "\">" + log(errors) + content + "</ns:" + response + ">");
    }

    private void objects(String service, String operation, Element payload, String user, StringBuilder content, List<String> errors) {
        String kind = kindOf(service);
        String idElement = idElementOf(kind);
        String changeListId = Xml.text(payload, "ChangeListID");
        ChangeList changeList = changeListId == null || changeListId.isEmpty() ? null : changeLists.get(changeListId);
        if (changeListId != null && !changeListId.isEmpty() && changeList == null) {
            errors.add("Change list " + changeListId + " does not exist or is not open");
            return;
        }
        switch (operation) {
            case "Query" -> {
                Element filter = Xml.child(payload, idElement);
                for (Entry entry : find(kind, filter == null ? Map.of() : keyFields(filter))) {
                    content.append(Xml.write(Xml.child(entry.object, idElement), false));
                }
            }
            case "Read" -> {
                for (Element id : Xml.children(payload, idElement)) {
                    Entry entry = objects.getOrDefault(kind, Map.of()).get(key(keyFields(id)));
                    if (entry != null && !entry.deleted) {
                        Element copy = (Element) entry.object.cloneNode(true);
                        content.append(Xml.write(store.renameNode(copy, null, service), false));
                    }
                }
            }
            case "Create", "Change" -> {
                for (Element object : Xml.children(payload, service)) {
                    Element id = Xml.child(object, idElement);
                    if (id == null) {
                        errors.add(service + " without " + idElement);
                        continue;
                    }
                    Entry existing = objects.getOrDefault(kind, Map.of()).get(key(keyFields(id)));
                    boolean exists = existing != null && !existing.deleted;
                    if (operation.equals("Create") == exists) {
                        errors.add(service + " " + key(keyFields(id)) + (exists ? " already exists" : " does not exist"));
                        continue;
                    }
                    apply(new Change(kind, id, object), changeList, user);
                }
            }
            case "Delete" -> {
                for (Element id : Xml.children(payload, idElement)) {
                    Entry existing = objects.getOrDefault(kind, Map.of()).get(key(keyFields(id)));
                    if (existing == null || existing.deleted) {
                        errors.add(service + " " + key(keyFields(id)) + " does not exist");
                        continue;
                    }
                    apply(new Change(kind, id, null), changeList, user);
                }
            }
            default -> errors.add("Operation " + operation + " is not offered by " + service);
        }
    }

    private void apply(Change change, ChangeList changeList, String user) {
        if (changeList != null) {
            changeList.changes.add(new Change(change.kind(), (Element) store.importNode(change.id(), true),
                change.object() == null ? null : (Element) store.importNode(change.object(), true)));
            return;
        }
        Map<String, String> fields = keyFields(change.id());
        Entry entry = objects.computeIfAbsent(change.kind(), kind -> new LinkedHashMap<>())
            .computeIfAbsent(key(fields), key -> new Entry(change.kind(), key, fields));
        if (change.object() != null) {
            entry.object = (Element) store.renameNode(store.importNode(change.object(), true), null, change.kind());
        }
        entry.deleted = change.object() == null;
        entry.versionId = UUID.randomUUID().toString().replace("-", "");
        entry.modifyUser = user;
        entry.modifyDate = LocalDateTime.now();
    }

    private void changeList(String operation, Element payload, String user, StringBuilder content, List<String> errors) {
        if (operation.equals("Create")) {
            ChangeList changeList = new ChangeList();
            changeList.name = Xml.text(payload, "Name");
            changeLists.put(changeList.id, changeList);
            content.append("<ChangeListID><ChangeListID>").append(changeList.id).append("</ChangeListID><Name>")
                .append(Xml.escape(changeList.name)).append("</Name></ChangeListID>");
            return;
        }
        String id = Xml.text(payload, "ChangeListID");
        ChangeList changeList = id == null ? null : changeLists.get(id);
        if (changeList == null) {
            errors.add("Change list " + id + " does not exist or is not open");
            return;
        }
        switch (operation) {
            case "Activate" -> {
                changeLists.remove(id);
                changeList.changes.forEach(change -> apply(change, null, user));
            }
            case "Revert" -> changeLists.remove(id);
            // Check accepts any open change list and returns no log messages, so objects waiting
            // in it are never checked here, unlike the real Integration Directory's change-list
            // check, which examines those objects.
            case "Check" -> {
            }
            case "GetObjectIdentifiers" -> changeList.changes.forEach(change -> content.append(Xml.write(change.id(), false)));
            default -> errors.add("Operation " + operation + " is not offered by ChangeList");
        }
    }

    private static String log(List<String> errors) {
        if (errors.isEmpty()) {
            return "";
        }
        StringBuilder log = new StringBuilder("<LogMessageCollection>");
        errors.forEach(error -> log.append("<LogMessageIntegratedConfiguration><LogMessageItem><Message languageCode=\"EN\">")
            .append(Xml.escape(error)).append("</Message></LogMessageItem></LogMessageIntegratedConfiguration>"));
        return log.append("</LogMessageCollection>").toString();
    }

    /** GET /dir/hmi/channel reads a channel; POST .../modulechain replaces its module chain. */
    synchronized Reply hmiChannel(Request request) {
        Map<String, String> query = request.query();
        Map<String, String> fields = new TreeMap<>();
        fields.put("PartyID", query.getOrDefault("party", ""));
        fields.put("ComponentID", query.getOrDefault("component", ""));
        fields.put("ChannelID", query.getOrDefault("channel", ""));
        Entry entry = objects.getOrDefault("CommunicationChannel", Map.of()).get(key(fields));
        if (entry == null || entry.deleted) {
            return new Reply(404, "text/plain", ("Channel " + key(fields) + " not found").getBytes(StandardCharsets.UTF_8));
        }
        if (request.path().endsWith("/modulechain") && "POST".equals(request.method())) {
            Element moduleProcess = (Element) store.renameNode(store.importNode(Xml.parse(request.body()).getDocumentElement(), true),
                null, "ModuleProcess");
            Element old = Xml.child(entry.object, "ModuleProcess");
            if (old != null) {
                entry.object.replaceChild(moduleProcess, old);
            } else {
                entry.object.appendChild(moduleProcess);
            }
            entry.versionId = UUID.randomUUID().toString().replace("-", "");
            entry.modifyUser = request.user();
            entry.modifyDate = LocalDateTime.now();
            return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ok/>");
        }
        return Reply.xml(200, Xml.write(entry.object, true));
    }

    /**
     * The simple query (HMI request whose QUERY_REQUEST_XML parameter holds a generalQueryRequest):
     * one row per object of the asked type that meets the condition, with the asked columns. The
     * repository holds no objects here, so its queries answer an empty matrix.
     */
    synchronized Reply simpleQuery(Request request, boolean directory) {
        Document hmi = Xml.parse(request.body());
        String queryXml = null;
        for (Element entry : elements(hmi.getDocumentElement(), "instance")) {
            if ("com.sap.aii.util.hmi.core.gdi2.EntryStringString".equals(entry.getAttribute("typeid"))
                && "QUERY_REQUEST_XML".equals(attributeValue(entry, "Key"))) {
                queryXml = attributeValue(entry, "Value");
            }
        }
        if (queryXml == null) {
            return Reply.xml(500, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + hmiFault("No QUERY_REQUEST_XML parameter"));
        }
        Element query = Xml.parse(queryXml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
        Element type = elements(query, "type").stream().findFirst().orElse(null);
        String typeId = type == null ? "" : type.getAttribute("id");
        Element qc = Xml.child(query, "qc");
        String deletedMode = qc == null ? "N" : qc.getAttribute("delMode");
        List<String> columns = new ArrayList<>();
        Element result = Xml.child(query, "result");
        for (Element attrib : result == null ? List.<Element>of() : Xml.children(result, "attrib")) {
            columns.add(attrib.getTextContent().trim());
        }
        List<Element> conditions = elements(query, "single");
        StringBuilder matrix = new StringBuilder("<queryResult><matrix>");
        for (String kind : directory ? QUERY_TYPES.getOrDefault(typeId, List.of()) : List.<String>of()) {
            for (Entry entry : objects.getOrDefault(kind, Map.of()).values()) {
                boolean wanted = switch (deletedMode) {
                    case "D" -> entry.deleted;
                    case "B" -> true;
                    default -> !entry.deleted;
                };
                for (Element condition : conditions) {
                    wanted &= meets(entry, condition);
                }
                if (wanted) {
                    matrix.append(row(entry, typeId, columns));
                }
            }
        }
        matrix.append("</matrix></queryResult>");
        String requestId = attributeValue(hmi.getDocumentElement(), "RequestId");
        return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><instance typeid=\"com.sap.aii.util.hmi.core.msg.HmiResponse\">"
            + leave("ControlFlag", "0") + leave("HmiSpecVersion", "1.0")
            + "<attribute isleave=\"false\" name=\"MethodOutput\"><value index=\"0\" isnull=\"false\">"
            + "<instance typeid=\"com.sap.aii.util.hmi.api.HmiMethodOutput\">" + leave("ContentType", "text/xml")
            + leave("Return", Xml.escape(matrix.toString())) + "</instance></value></attribute>"
            + leave("RequestId", Xml.escape(requestId)) + "</instance>");
    }

    private boolean meets(Entry entry, Element condition) {
        String column = Xml.text(condition, "key");
        Element simple = Xml.child(Xml.child(condition, "val"), "simple");
        String value = simple == null || Xml.children(simple).isEmpty() ? "" : Xml.children(simple).get(0).getTextContent().trim();
        String operator = Xml.text(condition, "op");
        int comparison;
        if ("MODIFYDATE".equals(column)) {
            comparison = entry.modifyDate.truncatedTo(ChronoUnit.MILLIS).compareTo(parseDate(value));
        } else {
            comparison = cell(entry, column).compareTo(value);
        }
        return switch (operator == null ? "EQ" : operator) {
            case "NE" -> comparison != 0;
            case "GT" -> comparison > 0;
            case "GE" -> comparison >= 0;
            case "LT" -> comparison < 0;
            case "LE" -> comparison <= 0;
            default -> comparison == 0;
        };
    }

    private static LocalDateTime parseDate(String value) {
        try {
            return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (RuntimeException ex) {
            return LocalDateTime.parse(value);
        }
    }

    private String cell(Entry entry, String column) {
        return switch (column) {
            case "OBJECTID" -> entry.oid;
            case "VERSIONID" -> entry.versionId;
            case "MODIFYUSER" -> entry.modifyUser;
            case "MODIFYDATE" -> entry.modifyDate.format(DATE);
            case "SERVICETYPE" -> entry.kind.equals("BusinessSystem") ? "BS" : entry.kind.equals("BusinessComponent") ? "SR" : "";
            case "FORAAE" -> entry.object == null ? "" : String.valueOf("true".equals(Xml.text(entry.object, "ForIntegratedConfiguration")));
            default -> entry.keyFields.getOrDefault(KEY_COLUMNS.getOrDefault(column, column), "");
        };
    }

    private String row(Entry entry, String typeId, List<String> columns) {
        StringBuilder row = new StringBuilder("<r>");
        for (String column : columns) {
            if (column.equals("RA_XILINK")) {
                row.append("<c><qref><ref><vc vcType=\"D\" caption=\"\"/><key typeID=\"").append(typeId).append("\" oid=\"").append(entry.oid)
                    .append("\">");
                KEY_ORDER.getOrDefault(entry.kind, HEADER_KEY).forEach(field -> row.append("<elem>")
                    .append(Xml.escape(entry.keyFields.getOrDefault(field, ""))).append("</elem>"));
                row.append("</key></ref></qref></c>");
            } else if (column.equals("RA_LINK_LIST")) {
                row.append("<c><array/></c>");
            } else {
                String valueType = column.equals("MODIFYDATE") ? "date" : "strg";
                row.append("<c><simple><").append(valueType).append('>').append(Xml.escape(cell(entry, column)))
                    .append("</").append(valueType).append("></simple></c>");
            }
        }
        return row.append("</r>").toString();
    }

    private static String leave(String name, String escapedValue) {
        return "<attribute isleave=\"true\" leave_typeid=\"string\" name=\"" + name + "\"><value index=\"0\" isnull=\"false\">"
            + escapedValue + "</value></attribute>";
    }

    private static String hmiFault(String message) {
        return "<instance typeid=\"com.sap.aii.utilxi.hmi.api.HmiCoreException\"><attribute isleave=\"true\" leave_typeid=\"string\" "
            + "name=\"LocalizedMessage\"><value index=\"0\" isnull=\"false\">" + Xml.escape(message) + "</value></attribute></instance>";
    }

    /** The value text of an HMI instance's leave attribute of the given name. */
    private static String attributeValue(Element instance, String name) {
        for (Element attribute : Xml.children(instance, "attribute")) {
            if (name.equals(attribute.getAttribute("name"))) {
                Element value = Xml.child(attribute, "value");
                return value == null ? null : value.getTextContent();
            }
        }
        return null;
    }

    private static List<Element> elements(Element root, String localName) {
        List<Element> found = new ArrayList<>();
        org.w3c.dom.NodeList nodes = root.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }
}
