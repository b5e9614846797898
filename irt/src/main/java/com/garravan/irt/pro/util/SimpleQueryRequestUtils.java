package com.garravan.irt.pro.util;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Helpers for the simple query API of the Integration Directory and the Enterprise Services
 * Repository: the type ids that PI uses for each tracked object type, XPath selection on dom4j
 * nodes and the reading of the software component version query.
 */
public final class SimpleQueryRequestUtils {

    private static final Map<TrackedObjectType, String> OBJECT_TYPE_TO_XI_TYPE_ID = new EnumMap<>(TrackedObjectType.class);

    /**
     * Reverse of the map above. "Service" stands for business components and business systems
     * alike, and is read back as COMPONENT.
     */
    private static final Map<String, TrackedObjectType> XI_TYPE_ID_TO_OBJECT_TYPE = new HashMap<>();

    static {
        // Integration Directory
        register(TrackedObjectType.PARTY, "Party");
        register(TrackedObjectType.COMPONENT, "Service");
        OBJECT_TYPE_TO_XI_TYPE_ID.put(TrackedObjectType.SYSTEM, "Service");
        register(TrackedObjectType.CHANNEL, "Channel");
        register(TrackedObjectType.ICO, "AllInOne");
        register(TrackedObjectType.RECEIVER_DETERMINATION, "RoutingRelation");
        register(TrackedObjectType.INTERFACE_DETERMINATION, "MappingRelation");
        register(TrackedObjectType.SENDER_AGREEMENT, "InboundBinding");
        register(TrackedObjectType.RECEIVER_AGREEMENT, "OutboundBinding");
        register(TrackedObjectType.SCENARIO, "DirectoryView");
        register(TrackedObjectType.PRO_IFLOW, "IntegrationFlow");
        register(TrackedObjectType.DIR_FOLDER, "Folder");
        // Enterprise Services Repository
        register(TrackedObjectType.FOLDER, "FOLDER");
        register(TrackedObjectType.CONTEXT_OBJECTS, "ifmcontobj");
        register(TrackedObjectType.DATA_TYPE, "ifmtypedef");
        register(TrackedObjectType.DATA_TYPE_ENCHANCEMENT, "ifmtypeenh");
        register(TrackedObjectType.EXTERNAL_DEFINITION, "ifmextdef");
        register(TrackedObjectType.EXTERNAL_MESSAGE, "ifmextmes");
        register(TrackedObjectType.MESSAGE_TYPE, "ifmmessage");
        register(TrackedObjectType.SERVICE_INTERFACE, "ifmmessif");
        register(TrackedObjectType.OPERATION, "ifmoper");
        register(TrackedObjectType.FUNCTION_LIBRARY, "FUNC_LIB");
        register(TrackedObjectType.FUNCTION_MODULE, "rfc");
        register(TrackedObjectType.RFC_MESSAGE, "rfcmsg");
        register(TrackedObjectType.IDOC, "idoc");
        register(TrackedObjectType.IMPORTED_ARCHIVE, "MAP_ARCHIVE");
        register(TrackedObjectType.ARCHIVE_PROGRAM, "MAP_ARCHIVE_PRG");
        register(TrackedObjectType.MAPPING_TEMPLATE, "MAP_TEMPLATE");
        register(TrackedObjectType.MESSAGE_MAPPING, "XI_TRAFO");
        register(TrackedObjectType.OPERATION_MAPPING, "MAPPING");
    }

    private SimpleQueryRequestUtils() {
    }

    private static void register(TrackedObjectType objectType, String xiTypeId) {
        OBJECT_TYPE_TO_XI_TYPE_ID.put(objectType, xiTypeId);
        XI_TYPE_ID_TO_OBJECT_TYPE.put(xiTypeId, objectType);
    }

    /**
     * The type id that the simple query API expects for the object type.
     *
     * @throws IllegalArgumentException for a type that PI does not query
     */
    public static String getXiTypeIdByObjectType(TrackedObjectType objectType) {
        String xiTypeId = OBJECT_TYPE_TO_XI_TYPE_ID.get(objectType);
        if (xiTypeId == null) {
            throw new IllegalArgumentException(String.format("Object type %s has no PI type id", objectType));
        }
        return xiTypeId;
    }

    /**
     * The tracked object type of a PI type id, or null for a type id that IRT does not track.
     */
    public static TrackedObjectType getObjectTypeByXiTypeId(String xiTypeId) {
        return xiTypeId != null ? XI_TYPE_ID_TO_OBJECT_TYPE.get(xiTypeId) : null;
    }

    /**
     * The elements that the XPath expression selects from the node (a document or an element);
     * other selected nodes, such as attributes or text, are left out.
     */
    public static List<Element> selectElem(Node node, String xpathExpression) {
        List<Element> elements = new ArrayList<>();
        for (Object selectedNode : node.selectNodes(xpathExpression)) {
            if (selectedNode instanceof Element) {
                elements.add((Element) selectedNode);
            }
        }
        return elements;
    }

    /**
     * Reads the result of the software component version query, whose rows hold WS_ID, WS_NAME,
     * DEPWS_ID and DEPWS_NAME, into a map from each software component version id to the ids of
     * the versions it depends on, in the order of the rows. A version without dependencies maps
     * to an empty set.
     */
    public static Map<String, LinkedHashSet<String>> buildSwcIdsMappingFromDocument(Node resultDocument) {
        Map<String, LinkedHashSet<String>> swcIdsMapping = new LinkedHashMap<>();
        List<Element> matrixElements = selectElem(resultDocument, "/queryResult/matrix");
        if (matrixElements.isEmpty()) {
            return Collections.emptyMap();
        }
        for (Object row : matrixElements.get(0).elements()) {
            List<String> cellValues = new ArrayList<>();
            for (Object cell : ((Element) row).elements()) {
                cellValues.add(getCellValue((Element) cell));
            }
            if (cellValues.isEmpty() || StringUtils.isBlank(cellValues.get(0))) {
                continue;
            }
            LinkedHashSet<String> dependentSwcIds = swcIdsMapping.computeIfAbsent(cellValues.get(0), swcId -> new LinkedHashSet<>());
            if (cellValues.size() > 2 && StringUtils.isNotBlank(cellValues.get(2))) {
                dependentSwcIds.add(cellValues.get(2));
            }
        }
        return swcIdsMapping;
    }

    /**
     * The value of a result cell: the text of its simple value, or else the cell's own text.
     */
    private static String getCellValue(Element cell) {
        Element simpleElement = cell.element("simple");
        if (simpleElement != null && !simpleElement.elements().isEmpty()) {
            return StringUtils.trimToNull(((Element) simpleElement.elements().get(0)).getStringValue());
        }
        return StringUtils.trimToNull(cell.getStringValue());
    }
}
