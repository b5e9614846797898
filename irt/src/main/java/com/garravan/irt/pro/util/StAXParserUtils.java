/*
 * Turns the raw answer of a simple query into typed objects in two stages. fetchResult pulls the
 * embedded result document out of the HMI response, and parseSimpleQueryResponse streams such a
 * result document, passing each matrix row to buildProObject. buildProObject reads the row's cells
 * by column position and picks the object class from the queried type. getRequestParameters turns
 * the row's self-reference into the parameter string of a plain read. Both readers come from
 * createInputFactory, and no state is kept between calls.
 */
package com.garravan.irt.pro.util;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.simplequery.dto.ChannelObject;
import com.garravan.irt.pro.simplequery.dto.ComponentObject;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ICOObject;
import com.garravan.irt.pro.simplequery.dto.IntegrationDirectoryFolder;
import com.garravan.irt.pro.simplequery.dto.IntegrationFlowObject;
import com.garravan.irt.pro.simplequery.dto.InterfaceDeterminationObject;
import com.garravan.irt.pro.simplequery.dto.MessageTypeObject;
import com.garravan.irt.pro.simplequery.dto.PartyObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.RAObject;
import com.garravan.irt.pro.simplequery.dto.ReceiverDeterminationObject;
import com.garravan.irt.pro.simplequery.dto.SAObject;
import com.garravan.irt.pro.simplequery.dto.ScenarioObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.STAXEventReader;

/**
 * Streaming reading of simple query responses that are too big to be parsed into one document. The
 * answer is read row by row: only one row of the result matrix is held as a dom4j element at a
 * time, and it is read the same way as the document-based reading of the simple query client.
 */
@Slf4j
public final class StAXParserUtils {

    /**
     * The placeholders are the key's typeID and the URL-encoded key.
     */
    private static final String DIR_REQUEST_PARAMETERS_TEMPLATE = "method=PLAIN&TYPE=%s&KEY=%s&VC=DIR&UC=false&release=7.0";
    /**
     * Repository reads also carry the software component GUID and the sp attribute of the
     * reference's vc element.
     */
    private static final String ESR_REQUEST_PARAMETERS_TEMPLATE = "method=PLAIN&TYPE=%s&KEY=%s&VC=SWC&SWCGUID=%s&SP=%s&UC=false&release=7.0";

    private StAXParserUtils() {
    }

    /**
     * The text of the HMI response's attribute whose name contains "Return" (the query result, an
     * XML document of its own), as UTF-8 bytes; null when the response has no such attribute.
     */
    public static byte[] fetchResult(byte[] data, TrackedObjectType objectType) {
        // Declared outside the try so that finally can close it, and still null if creating the
        // reader fails.
        XMLStreamReader reader = null;
        try {
            reader = createInputFactory().createXMLStreamReader(new ByteArrayInputStream(data));
            while (reader.hasNext()) {
                // Only the first matching attribute is used, and "Return" may appear anywhere in
                // its name (the match is case-sensitive).
                if (reader.next() == XMLStreamConstants.START_ELEMENT && "attribute".equals(reader.getLocalName())
                    && StringUtils.contains(reader.getAttributeValue(null, "name"), "Return")) {
                    // The embedded document arrives as element text, so the parser has already
                    // decoded it; it is re-encoded here as UTF-8 whatever the outer document's
                    // encoding was.
                    return readTextOfCurrentElement(reader).getBytes(StandardCharsets.UTF_8);
                }
            }
            // Callers get null, not an empty array, when the response has no result attribute.
            return null;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(String.format("Error while reading %s objects metadata from the simple query response: %s",
                objectType.getTitle(), ex.getMessage()), ex);
        } finally {
            // Runs after the return as well, so the reader is closed on every path.
            closeQuietly(reader);
        }
    }

    /**
     * Reads the rows of /queryResult/matrix into objects of the queried type. elementsCount is the
     * number of requested columns; the first six are the common ones (OBJECTID, VERSIONID,
     * MODIFYUSER, MODIFYDATE, RA_XILINK, RA_LINK_LIST) and the type-specific ones follow.
     */
    public static List<ProObject> parseSimpleQueryResponse(
        byte[] result, RegistryType registryType, TrackedObjectType objectType, int elementsCount, String timezoneId
    ) {
        List<ProObject> proObjects = new ArrayList<>();
        XMLEventReader eventReader = null;
        try {
            // The same input factory settings as fetchResult.
            eventReader = createInputFactory().createXMLEventReader(new ByteArrayInputStream(result));
            STAXEventReader rowReader = new STAXEventReader();
            boolean matrixFound = false;
            // depth counts the start elements entered so far; matrixDepth stays -1 until the
            // matrix is entered and again after it ends.
            int depth = 0;
            int matrixDepth = -1;
            while (eventReader.hasNext()) {
                // peek, not nextEvent, so that a row's start element stays in the stream for
                // readElement.
                XMLEvent event = eventReader.peek();
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    // While inside the matrix, depth equals matrixDepth exactly at the start of a
                    // direct child, so only the matrix's children count as rows.
                    if (matrixDepth >= 0 && depth == matrixDepth) {
                        // A row: read its whole subtree, which also consumes its end element.
                        Element row = rowReader.readElement(eventReader);
                        proObjects.add(buildProObject(row, registryType, objectType, elementsCount, timezoneId));
                        // Skips the nextEvent below, because readElement has already moved past
                        // the row.
                        continue;
                    }
                    depth++;
                    // Trace: the root's start makes depth 1 and the matrix's start makes depth 2,
                    // so only a matrix that is a direct child of the root counts, and the root's
                    // name is not checked.
                    if (!matrixFound && depth == 2 && "matrix".equals(startElement.getName().getLocalPart())) {
                        matrixFound = true;
                        matrixDepth = depth;
                    }
                } else if (event.isEndElement()) {
                    // At the matrix's end, row detection stops, so elements after it are not read
                    // as rows.
                    if (depth == matrixDepth) {
                        matrixDepth = -1;
                    }
                    depth--;
                }
                // Every other event (document start, text between rows, other elements) is
                // consumed here.
                eventReader.nextEvent();
            }
            // A matrix with no rows is not an error and gives an empty list.
            if (!matrixFound) {
                throw new RuntimeException("Response was obtained, but 'matrix' element didn't found.");
            }
            return proObjects;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(String.format("Error while parsing %s objects metadata from the simple query response: %s",
                objectType.getTitle(), ex.getMessage()), ex);
        } finally {
            // Closing failures are only logged, so they never replace the result or the original
            // exception.
            if (eventReader != null) {
                try {
                    eventReader.close();
                } catch (XMLStreamException ex) {
                    log.debug("Couldn't close the XML event reader", ex);
                }
            }
        }
    }

    private static ProObject buildProObject(Element row, RegistryType registryType, TrackedObjectType objectType, int elementsCount,
                                            String timezoneId) {
        // Filled only from the reference cells, columns 4 and 5.
        Set<String> linkedObjects = new HashSet<>();
        Set<ESRepositoryObject> linkedObjectsToSynchronize = new HashSet<>();
        String readObjectParameters = null;
        String swcName = null;
        String swcVersionId = null;

        // cells.get(i) throws IndexOutOfBoundsException if a row has fewer than elementsCount
        // cells.
        List<Element> cells = new ArrayList<>();
        for (Object cell : row.elements()) {
            cells.add((Element) cell);
        }
        // Entries 4 and 5 always stay null, because those columns are references and not simple
        // values.
        String[] elementValues = new String[elementsCount];

        for (int i = 0; i < elementsCount; i++) {
            // The row's own software component name and version GUID, and its read parameters, all
            // come from this one cell.
            if (i == 4) {
                // RA_XILINK: the reference to the row's own object
                List<Element> vcElements = SimpleQueryRequestUtils.selectElem(cells.get(i), "./qref/ref/vc");
                if (vcElements.isEmpty()) {
                    throw new RuntimeException("Response was obtained, but 'vc' element didn't found.");
                }
                swcName = vcElements.get(0).attributeValue("caption");
                swcVersionId = vcElements.get(0).attributeValue("swcGuid");
                readObjectParameters = getRequestParameters(cells.get(i), registryType);
            } else if (i == 5) {
                // RA_LINK_LIST: the objects this one refers to
                for (Element refElement : SimpleQueryRequestUtils.selectElem(cells.get(i), "./array/ref")) {
                    Attribute swcGuidAttribute = refElement.element("vc").attribute("swcGuid");
                    Attribute oidAttribute = refElement.element("key").attribute("oid");
                    String swcGuid = swcGuidAttribute != null ? swcGuidAttribute.getValue() : null;
                    // Each link id joins the key's oid with the reference's swcGuid through
                    // IrtUtils.joinIds; the GUID is null when the vc element has no swcGuid
                    // attribute.
                    linkedObjects.add(IrtUtils.joinIds(oidAttribute.getValue(), swcGuid));

                    // Links are kept as synchronization candidates only for repository queries and
                    // for ICOs and sender and receiver agreements; for every other directory type
                    // only the id set is filled.
                    if (RegistryType.REPOSITORY.equals(registryType) || TrackedObjectType.ICO.equals(objectType)
                        || TrackedObjectType.RECEIVER_AGREEMENT.equals(objectType) || TrackedObjectType.SENDER_AGREEMENT.equals(objectType)) {
                        Attribute typeIdAttribute = refElement.element("key").attribute("typeID");
                        // The key's first two elem children are taken as the name and the
                        // namespace.
                        List<Element> nameAndNamespace = new ArrayList<>();
                        for (Object elem : refElement.element("key").elements("elem")) {
                            nameAndNamespace.add((Element) elem);
                        }
                        // A missing or untracked typeID gives null, and such a link is not
                        // collected.
                        TrackedObjectType linkedObjectType = SimpleQueryRequestUtils.getObjectTypeByXiTypeId(
                            typeIdAttribute != null ? typeIdAttribute.getValue() : null
                        );
                        // only repository objects with a non-blank name and namespace are collected for synchronization
                        if (nameAndNamespace.size() > 1 && linkedObjectType != null
                            && RegistryType.REPOSITORY.equals(TrackedObjectType.getRegistryTypeByObjectType(linkedObjectType))
                            && StringUtils.isNotBlank(nameAndNamespace.get(0).getStringValue())
                            && StringUtils.isNotBlank(nameAndNamespace.get(1).getStringValue())) {
                            // Only the oid, type, name, namespace and swcGuid are known from the
                            // link, so the other fields are left null.
                            linkedObjectsToSynchronize.add(new ESRepositoryObject(
                                oidAttribute.getValue(), null, linkedObjectType, null, null, null, null,
                                nameAndNamespace.get(0).getStringValue(), nameAndNamespace.get(1).getStringValue(), null, swcGuid, null, null
                            ));
                        }
                    }
                }
            } else {
                // Any other column holds its value as the first child of the cell's simple
                // element.
                Element simpleElement = cells.get(i).element("simple");
                if (simpleElement == null || simpleElement.elements().isEmpty()) {
                    log.warn("Response was obtained, but 'simple' element didn't found in 'c' element.");
                    // A missing value only gives a warning; the object is still built with null in
                    // that field.
                    elementValues[i] = null;
                } else {
                    elementValues[i] = ((Element) simpleElement.elements().get(0)).getStringValue();
                }
            }
        }

        Date lastChangeDate;
        try {
            // Column 3 is MODIFYDATE in xsd:dateTime form; a value that is not valid in that form
            // makes newXMLGregorianCalendar throw IllegalArgumentException, which is not caught
            // here.
            GregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(elementValues[3]).toGregorianCalendar();
            // TimeZone.getTimeZone falls back to GMT for an id it does not know.
            calendar.setTimeZone(TimeZone.getTimeZone(timezoneId));
            lastChangeDate = calendar.getTime();
        } catch (DatatypeConfigurationException ex) {
            String errorMsg = String.format("Error occurred while parsing date value from xml document: %s", ex.getMessage());
            log.error(errorMsg, ex);
            throw new ProApiException(errorMsg, ex);
        }

        String id = elementValues[0];
        String versionId = elementValues[1];
        String changeBy = elementValues[2];
        // Each case reads its type-specific columns by fixed index, so elementsCount must reach
        // the highest index used; for a sender agreement, which reads up to index 12, it must be
        // at least 13.
        switch (objectType) {
            case PARTY:
                return new PartyObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects, elementValues[6]);
            case COMPONENT:
            // Business systems and business components share one class; the queried type keeps
            // them apart.
            case SYSTEM:
                return new ComponentObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7]);
            case CHANNEL:
                return new ChannelObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], elementValues[8]);
            case ICO:
                return new ICOObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11],
                    linkedObjectsToSynchronize);
            case RECEIVER_DETERMINATION:
                return new ReceiverDeterminationObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11],
                    linkedObjectsToSynchronize);
            case INTERFACE_DETERMINATION:
                return new InterfaceDeterminationObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11]);
            case SENDER_AGREEMENT:
                // FORAAE is the first type-specific column, so the agreement keys start at 7
                return new SAObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11], elementValues[12],
                    linkedObjectsToSynchronize);
            case RECEIVER_AGREEMENT:
                return new RAObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], elementValues[8], elementValues[9], elementValues[10], elementValues[11],
                    linkedObjectsToSynchronize);
            case SCENARIO:
                return new ScenarioObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7]);
            case PRO_IFLOW:
                return new IntegrationFlowObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6]);
            // These repository types take their name and namespace from columns 6 and 7, and their
            // software component from the RA_XILINK cell.
            case FOLDER:
            case CONTEXT_OBJECTS:
            case DATA_TYPE:
            case DATA_TYPE_ENCHANCEMENT:
            case EXTERNAL_DEFINITION:
            case FUNCTION_LIBRARY:
            case FUNCTION_MODULE:
            case IDOC:
            case IMPORTED_ARCHIVE:
            case MAPPING_TEMPLATE:
            case MESSAGE_MAPPING:
            case OPERATION:
            case ARCHIVE_PROGRAM:
            case OPERATION_MAPPING:
            case RFC_MESSAGE:
            case SERVICE_INTERFACE:
                return new ESRepositoryObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], swcName, swcVersionId, null, linkedObjectsToSynchronize);
            // Column 6 is not read for directory folders; their two values come from columns 7 and
            // 8.
            case DIR_FOLDER:
                return new IntegrationDirectoryFolder(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[7], elementValues[8]);
            case EXTERNAL_MESSAGE:
                // Column 8 is passed as a one-element list, which the other repository types leave
                // null.
                return new ESRepositoryObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], swcName, swcVersionId, Collections.singletonList(elementValues[8]),
                    linkedObjectsToSynchronize);
            case MESSAGE_TYPE:
                return new MessageTypeObject(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects,
                    elementValues[6], elementValues[7], elementValues[8], swcName, swcVersionId, null, linkedObjectsToSynchronize);
            // A type that is not listed, for example one that only has a PI type id for lookups,
            // cannot be built from a row.
            default:
                throw new ProApiException("Unexpected object type: " + objectType);
        }
    }

    /**
     * The parameters of the plain read of the object that a qref cell points to.
     */
    private static String getRequestParameters(Element element, RegistryType registryType) {
        // The same reference cell as the RA_XILINK branch reads; a row without vc or key fails
        // here and stops the whole parse.
        List<Element> vcElements = SimpleQueryRequestUtils.selectElem(element, "./qref/ref/vc");
        if (vcElements.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'vc' element didn't found.");
        }
        List<Element> keyElements = SimpleQueryRequestUtils.selectElem(element, "./qref/ref/key");
        if (keyElements.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'key' element didn't found.");
        }
        Element vcElement = vcElements.get(0);
        Element keyElement = keyElements.get(0);

        List<String> keyParams = new ArrayList<>();
        // The key values are taken in document order, and their order decides the joined key.
        for (Object elem : keyElement.elements()) {
            keyParams.add(((Element) elem).getStringValue());
        }
        if (keyParams.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'elem' elements didn't found.");
        }
        // Example: key values "A" and "B" give "A|B", which URL-encoding turns into "A%7CB".
        String key = StringUtils.join(keyParams, "|");
        try {
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // On failure the key goes into the parameters unencoded.
            log.error(String.format("Exception during encoding string %s with encoding %s", key, "UTF-8"), ex);
        }

        // Any registry type other than INTEGRATION_DIRECTORY takes the repository template, which
        // adds the swcGuid and sp of the vc element.
        return registryType.equals(RegistryType.INTEGRATION_DIRECTORY)
            ? String.format(DIR_REQUEST_PARAMETERS_TEMPLATE, keyElement.attributeValue("typeID"), key)
            : String.format(ESR_REQUEST_PARAMETERS_TEMPLATE, keyElement.attributeValue("typeID"), key,
                vcElement.attributeValue("swcGuid"), vcElement.attributeValue("sp"));
    }

    /**
     * The text inside the current element, its descendants' text included; the reader is left on
     * the element's end.
     */
    private static String readTextOfCurrentElement(XMLStreamReader reader) throws XMLStreamException {
        StringBuilder text = new StringBuilder();
        // Starts at 1 because the reader is already on the element's start.
        int depth = 1;
        // Also stops at the end of the input, so a truncated document gives the text read so far.
        while (depth > 0 && reader.hasNext()) {
            int event = reader.next();
            // Trace for <a>x<b>y</b>z</a>: depth goes 1, 2, 1, 0, and the text collected is "xyz".
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                // CDATA sections are included next to plain text, so escaped and CDATA-wrapped
                // content read the same.
                text.append(reader.getText());
            }
        }
        return text.toString();
    }

    /**
     * No DTDs and no external entities are read from the server's answer.
     */
    private static XMLInputFactory createInputFactory() {
        // A new factory per call, so the settings below apply to each reader made here.
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return inputFactory;
    }

    /**
     * Accepts null for a reader that was never created; a failure on close is logged at debug
     * level and not rethrown.
     */
    private static void closeQuietly(XMLStreamReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (XMLStreamException ex) {
                log.debug("Couldn't close the XML stream reader", ex);
            }
        }
    }
}
