/*
 * Picks a comparator and printer by file type, runs them on two payloads and returns the report
 * that the printer fills into a DiffReportWriter. compareAndBuildReport first swaps null inputs
 * for defaults and picks a charset for each side. The XML and JSON helpers return null when a
 * non-blank payload does not parse, and that null drops control through to the character-level
 * text comparison. EDI and binary results are returned as they are. The ignoreNamespaces flag is
 * instance state read on every XML comparison, so setting it affects all later calls on the same
 * instance.
 */
package com.garravan.diff.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.comparator.ComparisonContext;
import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.edi.EdiComparisonContext;
import com.garravan.diff.core.comparator.edi.EdiInterchangeComparator;
import com.garravan.diff.core.comparator.edi.EdiUnit;
import com.garravan.diff.core.comparator.hex.BinaryDefaultComparator;
import com.garravan.diff.core.comparator.json.JsonCollectionComparator;
import com.garravan.diff.core.comparator.json.JsonEntry;
import com.garravan.diff.core.comparator.json.JsonObjectComparator;
import com.garravan.diff.core.comparator.text.TextDefaultComparator;
import com.garravan.diff.core.comparator.xml.XMLChildComparator;
import com.garravan.diff.core.comparator.xml.XMLCollectionComparator;
import com.garravan.diff.core.comparator.xml.XMLDefaultComparator;
import com.garravan.diff.core.comparator.xml.XmlComparisonContext;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.printer.DiffReportWriter;
import com.garravan.diff.core.printer.edi.EdiCollectionDiffPrinter;
import com.garravan.diff.core.printer.hex.BinaryDefaultDiffPrinter;
import com.garravan.diff.core.printer.json.JsonCollectionDiffPrinter;
import com.garravan.diff.core.printer.json.JsonObjectDiffPrinter;
import com.garravan.diff.core.printer.text.TextDefaultDiffPrinter;
import com.garravan.diff.core.printer.xml.XMLChildDiffPrinter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Compares two payloads of a file type and builds the diff report: XML element by element, JSON
 * value by value, EDI segment by segment, text and binary payloads stretch by stretch. A payload
 * that does not parse as its type is compared as text.
 */
@Slf4j
public class DiffHelper {

    /**
     * One comparator and printer per format; XML collection matching is not held here but reached
     * through xmlChildComparator.
     */
    private final XMLDefaultComparator xmlDefaultComparator;
    private final XMLChildComparator xmlChildComparator;
    private final JsonObjectComparator jsonObjectComparator;
    private final JsonCollectionComparator jsonCollectionComparator;
    private final TextDefaultComparator textDefaultComparator;
    private final EdiInterchangeComparator ediInterchangeComparator;
    private final BinaryDefaultComparator binaryDefaultComparator;
    private final XMLChildDiffPrinter xmlChildDiffPrinter;
    private final TextDefaultDiffPrinter textDefaultDiffPrinter;
    private final EdiCollectionDiffPrinter ediCollectionDiffPrinter;
    private final BinaryDefaultDiffPrinter binaryDefaultDiffPrinter;
    private final JsonObjectDiffPrinter jsonObjectDiffPrinter;
    private final JsonCollectionDiffPrinter jsonCollectionDiffPrinter;
    /**
     * Created here with default settings rather than injected, and used only to parse JSON
     * payloads into trees.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * XML element and attribute names are compared without their namespaces.
     */
    @Getter
    @Setter
    private boolean ignoreNamespaces;

    /**
     * No argument is checked for null, so a missing collaborator only fails, with a
     * NullPointerException, when the path that uses it runs.
     */
    public DiffHelper(XMLDefaultComparator xmlDefaultComparator,
                      XMLChildComparator xmlChildComparator,
                      JsonObjectComparator jsonObjectComparator,
                      JsonCollectionComparator jsonCollectionComparator,
                      TextDefaultComparator textDefaultComparator,
                      EdiInterchangeComparator ediInterchangeComparator,
                      BinaryDefaultComparator binaryDefaultComparator,
                      XMLChildDiffPrinter xmlChildDiffPrinter,
                      TextDefaultDiffPrinter textDefaultDiffPrinter,
                      EdiCollectionDiffPrinter ediCollectionDiffPrinter,
                      BinaryDefaultDiffPrinter binaryDefaultDiffPrinter,
                      JsonObjectDiffPrinter jsonObjectDiffPrinter,
                      JsonCollectionDiffPrinter jsonCollectionDiffPrinter) {
        this.xmlDefaultComparator = xmlDefaultComparator;
        this.xmlChildComparator = xmlChildComparator;
        this.jsonObjectComparator = jsonObjectComparator;
        this.jsonCollectionComparator = jsonCollectionComparator;
        this.textDefaultComparator = textDefaultComparator;
        this.ediInterchangeComparator = ediInterchangeComparator;
        this.binaryDefaultComparator = binaryDefaultComparator;
        this.xmlChildDiffPrinter = xmlChildDiffPrinter;
        this.textDefaultDiffPrinter = textDefaultDiffPrinter;
        this.ediCollectionDiffPrinter = ediCollectionDiffPrinter;
        this.binaryDefaultDiffPrinter = binaryDefaultDiffPrinter;
        this.jsonObjectDiffPrinter = jsonObjectDiffPrinter;
        this.jsonCollectionDiffPrinter = jsonCollectionDiffPrinter;
    }

    /**
     * Runs with no ignore list, default parameters and no collection rules.
     */
    public DiffReport compareAndBuildReport(byte[] oldPayload, byte[] newPayload, FileType fileType) {
        return compareAndBuildReport(oldPayload, newPayload, fileType, null, new ComparisonParameters(), null);
    }

    /**
     * Null parameters are swapped for defaults by the full overload.
     */
    public DiffReport compareAndBuildReport(byte[] oldPayload, byte[] newPayload, FileType fileType, ComparisonParameters comparisonParameters) {
        return compareAndBuildReport(oldPayload, newPayload, fileType, null, comparisonParameters, null);
    }

    /**
     * @param itemIgnoreList XPath expressions of XML nodes left out of the comparison in both
     *                       payloads
     * @param collectionItemIdentificationRules how repeated XML elements are matched
     */
    public DiffReport compareAndBuildReport(byte[] oldPayload,
                                            byte[] newPayload,
                                            FileType fileType,
                                            List<String> itemIgnoreList,
                                            ComparisonParameters comparisonParameters,
                                            List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
        // Null payloads become empty arrays, so charset decoding, isBlank and the byte comparison
        // never get null, and an absent payload is compared as empty content.
        byte[] oldBytes = oldPayload != null ? oldPayload : new byte[0];
        byte[] newBytes = newPayload != null ? newPayload : new byte[0];
        ComparisonParameters parameters = comparisonParameters != null ? comparisonParameters : new ComparisonParameters();
        // With no file type the payloads are compared as text.
        FileType type = fileType != null ? fileType : FileType.TEXT;
        // The old payload is decoded with the expected encoding and the new one with the actual
        // encoding; each falls back to UTF-8 when blank or unknown.
        Charset oldCharset = charset(parameters.getExpectedMessageEncoding());
        Charset newCharset = charset(parameters.getActualMessageEncoding());

        // XML and JSON break out to the text comparison below when their helper returns null; EDI
        // types and BINARY return directly; any other type also goes to text.
        switch (type) {
            case XML:
                // XML gets the raw bytes, not text decoded with oldCharset or newCharset as JSON,
                // EDI and text do.
                DiffReport xmlReport = compareXml(oldBytes, newBytes, itemIgnoreList, parameters, collectionItemIdentificationRules);
                if (xmlReport != null) {
                    return xmlReport;
                }
                break;
            case JSON:
                DiffReport jsonReport = compareJson(new String(oldBytes, oldCharset), new String(newBytes, newCharset));
                if (jsonReport != null) {
                    return jsonReport;
                }
                break;
            case EDIFACT:
            case X12:
            case TRADACOMS:
                // EDI results are returned without any text fallback.
                return compareEdi(new String(oldBytes, oldCharset), new String(newBytes, newCharset), type, parameters);
            case BINARY:
                // The second argument names the unit counted in the report: bytes here, characters
                // for text, element for XML and JSON, segment for EDI.
                DiffReportWriter binaryWriter = new DiffReportWriter(FileType.BINARY, "bytes");
                binaryDefaultDiffPrinter.print(
                    binaryDefaultComparator.compare(oldBytes, newBytes, parameters.getArrayOfCountsCharsInComparingBlock(), new ComparisonContext()),
                    binaryWriter
                );
                return binaryWriter.getReport();
            default:
                break;
        }
        // Reached for TEXT, for types without a case, and for XML or JSON payloads that did not
        // parse.
        DiffReportWriter textWriter = new DiffReportWriter(FileType.TEXT, "characters");
        textDefaultDiffPrinter.print(
            textDefaultComparator.compare(
                new String(oldBytes, oldCharset),
                new String(newBytes, newCharset),
                parameters.getArrayOfCountsCharsInComparingBlock(),
                new ComparisonContext()
            ),
            textWriter
        );
        return textWriter.getReport();
    }

    /**
     * null when a payload is not well-formed XML.
     */
    private DiffReport compareXml(byte[] oldPayload, byte[] newPayload, List<String> itemIgnoreList,
                                  ComparisonParameters parameters, List<CollectionItemIdentificationRule> rules) {
        // A blank payload (empty or whitespace only when read as UTF-8) is not parsed and stays
        // null, so it is compared as a missing document, not as a parse failure.
        Document oldDocument = isBlank(oldPayload) ? null : XMLUtils.tryParseDocument(oldPayload);
        Document newDocument = isBlank(newPayload) ? null : XMLUtils.tryParseDocument(newPayload);
        // Falls back only when a non-blank side yields no document: old "" with new "<a/>" goes on
        // with a null old document, while new "abc" returns null.
        if ((oldDocument == null && !isBlank(oldPayload)) || (newDocument == null && !isBlank(newPayload))) {
            log.debug("Payload is not well-formed XML, it is compared as text");
            return null;
        }
        // Ignored nodes are removed from the parsed documents before collection identification and
        // comparison, so they take part in neither matching nor the report.
        removeIgnoredItems(oldDocument, itemIgnoreList);
        removeIgnoredItems(newDocument, itemIgnoreList);

        // The same trim flag goes to the context and to the printer, so both treat whitespace
        // alike.
        XmlComparisonContext context = new XmlComparisonContext(ignoreNamespaces, parameters.isIgnoreXmlAttributes(), parameters.isTrimWhitespacesInXml());
        // Both documents are annotated with the same rules and context before they are compared.
        xmlCollectionComparator().identifyCollectionItems(oldDocument, rules, context);
        xmlCollectionComparator().identifyCollectionItems(newDocument, rules, context);
        List<NodeDiff<Element>> rootDiffs = xmlChildComparator.compareDocuments(oldDocument, newDocument, context);

        DiffReportWriter writer = new DiffReportWriter(FileType.XML, "element");
        xmlChildDiffPrinter.print(rootDiffs, writer, parameters.isTrimWhitespacesInXml());
        return writer.getReport();
    }

    /**
     * Looked up on the child comparator on each call.
     */
    private XMLCollectionComparator xmlCollectionComparator() {
        return xmlChildComparator.getXmlCollectionComparator();
    }

    private void removeIgnoredItems(Document document, List<String> itemIgnoreList) {
        // A blank payload (null document) or an empty list leaves nothing to remove.
        if (document == null || CollectionUtils.isEmpty(itemIgnoreList)) {
            return;
        }
        for (String expression : itemIgnoreList) {
            // Blank expressions are skipped; the others are trimmed before evaluation.
            if (StringUtils.isBlank(expression)) {
                continue;
            }
            try {
                for (Object item : XMLUtils.selectNodes(document, expression.trim())) {
                    // Attributes are removed through their parent element and other nodes are
                    // detached; a match on the document itself is left in place, so "/" removes
                    // nothing.
                    if (item instanceof Attribute) {
                        Attribute attribute = (Attribute) item;
                        if (attribute.getParent() != null) {
                            attribute.getParent().remove(attribute);
                        }
                    } else if (item instanceof Node && !(item instanceof Document)) {
                        ((Node) item).detach();
                    }
                }
            } catch (IllegalArgumentException ex) {
                // A rejected expression is only logged and skipped; the remaining expressions
                // still apply.
                log.warn("Item ignore expression '{}' is not applied: {}", expression, ex.getMessage());
            }
        }
    }

    /**
     * null when a payload is not JSON.
     */
    private DiffReport compareJson(String oldPayload, String newPayload) {
        JsonNode oldRoot;
        JsonNode newRoot;
        try {
            // A blank side becomes a null root, which compareRoots gets as an absent value instead
            // of a parse error.
            oldRoot = StringUtils.isBlank(oldPayload) ? null : objectMapper.readTree(oldPayload);
            newRoot = StringUtils.isBlank(newPayload) ? null : objectMapper.readTree(newPayload);
        } catch (IOException ex) {
            // Jackson parse errors are IOExceptions, so a failure on either side sends the whole
            // comparison to text.
            log.debug("Payload is not JSON, it is compared as text: {}", ex.getMessage());
            return null;
        }
        // A fresh context, so diff ids for this report count up from 1.
        List<NodeDiff<JsonEntry>> rootDiffs = jsonObjectComparator.compareRoots(oldRoot, newRoot, new ComparisonContext());
        DiffReportWriter writer = new DiffReportWriter(FileType.JSON, "element");
        jsonObjectDiffPrinter.print(rootDiffs, writer);
        return writer.getReport();
    }

    private DiffReport compareEdi(String oldPayload, String newPayload, FileType fileType, ComparisonParameters parameters) {
        // The context is built from both payloads and both correlation keys; the collection
        // comparator reads each side's syntax and the keys from it.
        EdiComparisonContext context = ediInterchangeComparator.createContext(
            oldPayload, newPayload, fileType, parameters.getGroupCorrelationKey(), parameters.getMessageCorrelationKey()
        );
        List<NodeDiff<EdiUnit>> rootDiffs = ediInterchangeComparator.compare(oldPayload, newPayload, context);
        DiffReportWriter writer = new DiffReportWriter(fileType, "segment");
        ediCollectionDiffPrinter.print(rootDiffs, writer);
        return writer.getReport();
    }

    private boolean isBlank(byte[] payload) {
        // Always decodes as UTF-8 whatever encoding is configured; the length check avoids
        // decoding empty arrays.
        return payload.length == 0 || StringUtils.isBlank(new String(payload, StandardCharsets.UTF_8));
    }

    private Charset charset(String encoding) {
        if (StringUtils.isBlank(encoding)) {
            return StandardCharsets.UTF_8;
        }
        try {
            // Names are trimmed first, so " ISO-8859-1 " resolves; the illegal-name and
            // unsupported-charset exceptions both extend IllegalArgumentException, so both land in
            // the fallback.
            return Charset.forName(encoding.trim());
        } catch (IllegalArgumentException ex) {
            log.warn("Unknown encoding '{}', UTF-8 is used", encoding);
            return StandardCharsets.UTF_8;
        }
    }
}
