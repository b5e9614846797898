// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.utilxi.extractor;

/**
 * One side of a routing condition's expression: where its value comes from. Made by the four
 * factory methods, one per kind of source.
 */
public final class Extractor {

    private final String kind;
    private final String value;
    private final String dataType;
    private final String namespace;
    private final boolean multiline;

    private Extractor(String kind, String value, String dataType, String namespace, boolean multiline) {
        this.kind = kind;
        this.value = value;
        this.dataType = dataType;
        this.namespace = namespace;
        this.multiline = multiline;
    }

    /** Value read from the payload by an XPath. */
    public static Extractor createExtractorXP(String xPath, String dataType, boolean multiline) {
        return new Extractor("XPath", xPath, dataType, null, multiline);
    }

    /** A constant value. */
    public static Extractor createExtractorKO(String value, String dataType) {
        return new Extractor("Constant", value, dataType, null, false);
    }

    /** A technical context object, named by its namespace and name. */
    public static Extractor createExtractorCOTEC(String namespace, String name) {
        return new Extractor("ContextObject", name, null, namespace, false);
    }

    /** A field of the message header. */
    public static Extractor createExtractorHE(String headerField) {
        return new Extractor("Header", headerField, null, null, false);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(kind).append('(');
        if (namespace != null) {
            text.append('{').append(namespace).append('}');
        }
        text.append(value);
        if (dataType != null) {
            text.append(" : ").append(dataType);
        }
        if (multiline) {
            text.append(", multiline");
        }
        return text.append(')').toString();
    }
}
