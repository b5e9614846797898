/*
 * Provides XML helpers. applyXsltToXml compiles a stylesheet, sets the given parameters and
 * transforms the input into memory. It then removes every XML declaration after the first,
 * pretty-prints the result through XMLUtils and returns UTF-8 bytes. The other methods test
 * whether a string parses as XML and whether an arbitrary object is a collection containing an
 * element.
 */
package com.garravan.irt.common.model.util;

import com.garravan.commons.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XsltUtils {

    private static final Logger log = LoggerFactory.getLogger(XsltUtils.class);

    /**
     * The parameters map must not be null, since its entries are iterated.
     */
    public static byte[] applyXsltToXml(
        InputStream xsltFile,
        InputStream xmlFile,
        Map<String, Object> parameters
    ) throws TransformerException, IOException {

        TransformerFactory factory = TransformerFactory.newInstance();
        // block external DTDs and entities where the implementation supports it
        try {
            // If the factory rejects the attribute, the exception is logged at debug level and the
            // transformation proceeds without the restriction.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException ex) {
            log.debug("External DTD access can't be restricted: " + ex.getMessage());
        }

        // A malformed stylesheet fails here with a TransformerConfigurationException, which is a
        // TransformerException.
        Templates template = factory.newTemplates(new StreamSource(xsltFile));

        Transformer transformer = template.newTransformer();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            transformer.setParameter(parameter.getKey(), parameter.getValue());
        }

        Source source = new StreamSource(xmlFile);
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(resultStream);
        transformer.transform(source, result);
        // The output bytes are decoded as UTF-8 here and re-encoded as UTF-8 on return.
        String resultXml = new String(resultStream.toByteArray(), "UTF-8");
        resultStream.close();

        StringBuilder xmlBuilder = new StringBuilder(resultXml);
        Pattern xmlDeclarationPattern = Pattern.compile("<\\?xml(.*?)\\?>");
        Matcher matcher = xmlDeclarationPattern.matcher(resultXml);
        // keep the first XML declaration, remove all following ones
        matcher.find();

        // Matcher positions refer to the unchanged resultXml while the builder shrinks, so each
        // removal is shifted left by the total already removed. Example: two 20-character
        // declarations at offsets 100 and 200 leave the first in place; the second is removed at
        // 180 instead of 200.
        int removedLength = 0;
        // If no declaration exists, the first find fails and this find also fails, leaving the
        // text untouched.
        while (matcher.find()) {
            xmlBuilder.replace(matcher.start() - removedLength, matcher.end() - removedLength, "");
            removedLength += matcher.end() - matcher.start();
        }
        resultXml = xmlBuilder.toString();
        resultXml = XMLUtils.prettyPrintXML(resultXml);
        return resultXml.getBytes("UTF-8");
    }

    /**
     * Returns false for null. A value not starting with an XML declaration is wrapped in a
     * synthetic root, so fragments such as "<a/><b/>" or plain text can parse. A value that starts
     * with a declaration must be a complete document on its own. The result is true only when
     * tryParseDocument returns a document.
     */
    public static boolean checkIsNeedToDecodeValue(String value) {
        if (value == null) {
            return false;
        }
        if (!value.startsWith("<?xml")) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<CustomRootElement>").append(value).append("</CustomRootElement>");
            value = stringBuilder.toString();
        }
        Document result = null;
        try {
            result = XMLUtils.tryParseDocument(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.info("Error occurred while getting bytes from string: " + e.getMessage());
        }
        return result != null;
    }

    /**
     * Any non-Collection argument, including null, a Map or an array, yields false. Membership
     * follows the collection's own contains.
     */
    public static boolean checkIfCollectionContainsElement(Object collection, Object element) {
        if (collection instanceof Collection) {
            return ((Collection) collection).contains(element);
        }
        return false;
    }

}
