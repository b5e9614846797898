/*
 * Evaluates XPath expressions against XML payloads with Saxon, either as a boolean test or as a
 * list of string values. The boolean path first rewrites element steps into name() or local-name()
 * predicates, so that unprefixed steps match elements in any namespace; value queries use the
 * expression unchanged. Every evaluation parses the payload again with a namespace-aware reader
 * that loads no external entities or DTDs, declares each prefix found in the document, then
 * compiles the expression and runs it against the document node. Only the Processor is kept
 * between calls.
 */
package com.garravan.commons.fileevaluator;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.AbstractEvaluator;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.Evaluator;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Represents evaluator of XML file by xpath expression
 */
public class XpathEvaluator extends AbstractEvaluator implements Evaluator {

    private static final Logger log = LoggerFactory.getLogger(XpathEvaluator.class);

    private static final Pattern NS_ELEMENT_WITH_PREFIX_PATTERN = Pattern.compile("(/|//)(\\w+):([\\w-_.]+)");
    private static final Pattern NS_ELEMENT_WITHOUT_PREFIX_PATTERN = Pattern.compile("(/|//)([\\w-_.]+)(?![\\w-]*\\()");

    /**
     * Covers attribute equality, function-call or dot equality, and contains, starts-with,
     * ends-with and matches calls. Their quoted literals may hold slashes or names, so they are
     * hidden from the step rewrites.
     */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
            "@\\w+\\s*=\\s*(?:'[^']*'|\"[^\"]*\")" +
                    "|([a-zA-Z0-9_-]+)?\\(\\)\\s*=\\s*['\"].*?['\"]" +
                    "|\\s*\\.\\s*=\\s*['\"].*?['\"]" +
                    "|contains\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)" +
                    "|starts-with\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)" +
                    "|ends-with\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)" +
                    "|matches\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)"
    );

    private static final String TEXT_FUNCTION = "/text()";

    private final Processor processor;

    /**
     * The no-argument constructor below creates a Processor used by this instance alone.
     */
    public XpathEvaluator(Processor processor) {
        this.processor = processor;
    }

    public XpathEvaluator() {
        this.processor = new Processor();
    }

    /**
     * Takes the effective boolean value, so any non-empty selection counts as true. A parse,
     * compile or evaluation failure is logged and returned as false rather than thrown.
     */
    @Override
    public boolean eval(String expression, byte[] payload) {
        try {
            expression = normalizeXPath(expression);
            XPathSelector selector = createXPathSelector(expression, payload);
            boolean matches = selector.effectiveBooleanValue();
            logResult(matches, expression);
            return matches;
        } catch (Exception e) {
            log.warn("Error evaluating expression: {}", expression);
            log.trace("Detailed error stacktrace:", e);
            return false;
        }
    }

    /**
     * Returns the string value of each selected item, in result order, without normalizing the
     * expression. On failure it returns the values gathered so far, which is an empty list when
     * parsing or compiling fails.
     */
    public List<String> getValuesUsingExpressionFromPayload(String expression, byte[] payload) {
        List<String> queriedValues = new ArrayList<>();
        try {
            XPathSelector selector = createXPathSelector(expression, payload);
            XdmSequenceIterator iterator = selector.iterator();

            while (iterator.hasNext()) {
                XdmItem xdmItem = iterator.next();
                queriedValues.add(xdmItem.getStringValue());
            }
        } catch (Exception e) {
            log.error("Error retrieving value from payload using expression: " + expression, e);
        }

        return queriedValues;
    }

    public String normalizeXPath(String expression) {
        // A trailing /text() is cut off before the rewriting and appended again unchanged at the
        // end.
        boolean hasTextFunction = expression.endsWith(TEXT_FUNCTION);
        StringBuilder expressionBuilder = new StringBuilder(hasTextFunction
                ? expression.substring(0, expression.length() - TEXT_FUNCTION.length())
                : expression);

        Map<String, String> functionPlaceholders = new HashMap<>();
        Matcher functionMatcher = FUNCTION_PATTERN.matcher(expressionBuilder);
        String placeholderTemplate = "{FUNC_PLACEHOLDER_%d}";

        int count = 0;
        while (functionMatcher.find()) {
            String matchedFunction = functionMatcher.group();
            String placeholder = String.format(placeholderTemplate, count++);
            functionPlaceholders.put(placeholder, matchedFunction);
            // Placeholders are enclosed in braces, so neither step rewrite matches one that
            // follows a slash.
            expressionBuilder.replace(functionMatcher.start(), functionMatcher.end(), placeholder);
            functionMatcher.reset(expressionBuilder);
        }

        Matcher prefixMatcher = NS_ELEMENT_WITH_PREFIX_PATTERN.matcher(expressionBuilder);
        String normalizedExpression = prefixMatcher.replaceAll("$1*[name()='$2:$3']");

        Matcher noPrefixMatcher = NS_ELEMENT_WITHOUT_PREFIX_PATTERN.matcher(normalizedExpression);
        normalizedExpression = noPrefixMatcher.replaceAll("$1*[local-name()='$2']");

        // HashMap order is arbitrary; the closing brace keeps one placeholder from matching the
        // front of a longer one.
        for (Map.Entry<String, String> functionPlaceholder : functionPlaceholders.entrySet()) {
            normalizedExpression = normalizedExpression.replace(functionPlaceholder.getKey(), functionPlaceholder.getValue());
        }

        return hasTextFunction ? normalizedExpression + TEXT_FUNCTION : normalizedExpression;
    }

    /**
     * Collects every prefix bound on any element, including inherited bindings reported by the
     * namespace axis. The default namespace, whose prefix is empty, is skipped, and when one
     * prefix is bound to different URIs the binding met last in document order wins.
     */
    private Map<String, String> extractNamespaces(XPathCompiler compiler, XdmNode document) throws SaxonApiException {
        Map<String, String> namespaces = new HashMap<>();

        XPathExecutable executable = compiler.compile("//*");
        XPathSelector selector = executable.load();
        selector.setContextItem(document);
        XdmSequenceIterator iterator = selector.iterator();

        while (iterator.hasNext()) {
            XdmItem xdmItem = iterator.next();
            XdmNode node = (XdmNode) xdmItem;
            XdmSequenceIterator namespaceIterator = node.axisIterator(Axis.NAMESPACE);
            while (namespaceIterator.hasNext()) {
                XdmNode namespaceNode = (XdmNode) namespaceIterator.next();
                String prefix = namespaceNode.getNodeName() != null ? namespaceNode.getNodeName().getLocalName() : "";
                String uri = namespaceNode.getStringValue();
                if (prefix.isEmpty()) continue;
                namespaces.put(prefix, uri);
            }
        }
        return namespaces;
    }

    /**
     * A new builder and compiler per call keep one payload's prefixes out of the next. Prefixes
     * must be declared before compiling, since they are resolved at compile time, so that prefixed
     * names still left in the expression, such as attribute steps or raw value queries, can
     * compile.
     */
    private XPathSelector createXPathSelector(String expression, byte[] payload) throws SaxonApiException {
        DocumentBuilder builder = processor.newDocumentBuilder();
        XPathCompiler compiler = processor.newXPathCompiler();
        XMLReader xmlReader;
        try {
            xmlReader = createXmlReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new SaxonApiException(e);
        }
        XdmNode document = builder.build(new SAXSource(xmlReader, new InputSource(new ByteArrayInputStream(payload))));
        Map<String, String> namespaces = extractNamespaces(compiler, document);
        namespaces.forEach(compiler::declareNamespace);
        XPathExecutable executable = compiler.compile(expression);
        XPathSelector selector = executable.load();
        selector.setContextItem(document);
        return selector;
    }

    /**
     * Same reader setup as in XSLUtils: namespace-aware, with external entities and external DTD
     * loading turned off.
     */
    private static XMLReader createXmlReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return parserFactory.newSAXParser().getXMLReader();
    }
}
