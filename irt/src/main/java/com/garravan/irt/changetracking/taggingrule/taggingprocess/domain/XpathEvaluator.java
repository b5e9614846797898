/*
 * Decides whether an XPath expression matches an XML payload, returning false on any failure. eval
 * first rewrites the expression with normalizeXPath so that element steps match by name() or
 * local-name() instead of namespace-bound names. It then parses the payload with a namespace-aware
 * SAX reader that loads no external entities or DTDs, declares every prefixed namespace found in
 * the document on the compiler, compiles the expression and takes its effective boolean value
 * against the document root.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XpathEvaluator extends AbstractEvaluator implements Evaluator {

    private static final Logger log = LoggerFactory.getLogger(XpathEvaluator.class);
    private static final Pattern NS_ELEMENT_WITH_PREFIX_PATTERN = Pattern.compile("(/|//)(\\w+):([\\w-_.]+)");
    /**
     * The negative lookahead rejects steps followed by "(", so a function call like "/count(" is
     * left alone even after backtracking.
     */
    private static final Pattern NS_ELEMENT_WITHOUT_PREFIX_PATTERN = Pattern.compile("(/|//)([\\w-_.]+)(?![\\w-]*\\()");
    /**
     * Matches attribute comparisons, comparisons of a function or ".", and string-test calls;
     * these are hidden before rewriting so that slashes inside literals such as 'a/b' are not
     * treated as steps.
     */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
        "@\\w+\\s*=\\s*(?:'[^']*'|\"[^\"]*\")" +                              // @attr = 'value' or @attr = "value"
        "|([a-zA-Z0-9_-]+)?\\(\\)\\s*=\\s*['\"].*?['\"]" +                    // func() = 'value', e.g. text() = 'value'
        "|\\s*\\.\\s*=\\s*['\"].*?['\"]" +                                    // . = 'value'
        "|contains\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)" +               // contains(arg, 'value')
        "|starts-with\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)" +            // starts-with(arg, 'value')
        "|ends-with\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)" +              // ends-with(arg, 'value')
        "|matches\\((text\\(\\)|[^,]+),\\s*['\"].*?['\"]\\)"                  // matches(arg, 'value')
    );
    /**
     * A trailing /text() is removed before rewriting and appended again afterwards.
     */
    private static final String TEXT_FUNCTION = "/text()";


    private final Processor processor;

    public XpathEvaluator(Processor processor) {
        this.processor = processor;
    }

    @Override
    public boolean eval(String expression, byte[] payload) {
        try {
            expression = normalizeXPath(expression);
            // A new builder and compiler are made on each call, so namespaces declared for one
            // payload do not carry over to the next.
            DocumentBuilder builder = processor.newDocumentBuilder();
            XPathCompiler compiler = processor.newXPathCompiler();

            // parse without resolving external entities or DTDs
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is needed for the namespace nodes that extractNamespaces reads.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            XdmNode document = builder.build(new SAXSource(reader, new InputSource(new ByteArrayInputStream(payload))));

            Map<String, String> namespaces = extractNamespaces(compiler, document);
            // Prefixes left in restored predicates, e.g. contains(ns:x, 'v'), still need a
            // declaration; an undeclared one makes compile throw, and eval then returns false.
            namespaces.forEach(compiler::declareNamespace);

            XPathExecutable executable = compiler.compile(expression);
            XPathSelector selector = executable.load();
            selector.setContextItem(document);

            // Effective boolean value: an empty result is false, any node sequence is true.
            boolean matches = selector.effectiveBooleanValue();
            logResult(matches, expression);

            return matches;
        } catch (Exception e) {
            // Parse, compile and evaluation errors are all logged and reported as no match.
            log.error("Error evaluating expression: " + expression, e);
            return false;
        }
    }

    public String normalizeXPath(String expression) {
        boolean hasTextFunction = expression.endsWith(TEXT_FUNCTION);
        StringBuilder expressionBuilder = new StringBuilder(hasTextFunction
                ? expression.substring(0, expression.length() - TEXT_FUNCTION.length())
                : expression);

        // hide predicates and function calls behind placeholders so the element rewriting below leaves them untouched
        Map<String, String> functionPlaceholders = new HashMap<>();
        Matcher functionMatcher = FUNCTION_PATTERN.matcher(expressionBuilder);
        String placeholderTemplate = "#FUNC_PLACEHOLDER_%d#";
        int count = 0;

        while (functionMatcher.find()) {
            String matchedFunction = functionMatcher.group();
            // The closing '#' keeps placeholder 1 from matching inside placeholder 10 during
            // restoration.
            String placeholder = String.format(placeholderTemplate, count++);
            functionPlaceholders.put(placeholder, matchedFunction);

            expressionBuilder.replace(functionMatcher.start(), functionMatcher.end(), placeholder);

            // The builder has changed length, so the matcher is reset and searches again from the
            // start; a placeholder cannot match FUNCTION_PATTERN, so each pass hides a new match
            // and the loop ends.
            functionMatcher.reset(expressionBuilder);
        }

        // rewrite element steps into name()/local-name() predicates
        Matcher prefixMatcher = NS_ELEMENT_WITH_PREFIX_PATTERN.matcher(expressionBuilder);
        String normalizedExpression = prefixMatcher.replaceAll("$1*[name()='$2:$3']");

        Matcher noPrefixMatcher = NS_ELEMENT_WITHOUT_PREFIX_PATTERN.matcher(normalizedExpression);
        normalizedExpression = noPrefixMatcher.replaceAll("$1*[local-name()='$2']");

        for (Map.Entry<String, String> functionPlaceholder : functionPlaceholders.entrySet()) {
            normalizedExpression = normalizedExpression.replace(functionPlaceholder.getKey(), functionPlaceholder.getValue());
        }
        return hasTextFunction ? normalizedExpression + TEXT_FUNCTION : normalizedExpression;
    }

    /**
     * Visits every element and collects its in-scope namespaces as prefix to URI; if one prefix is
     * bound to several URIs, the last element visited wins.
     */
    private Map<String, String> extractNamespaces(XPathCompiler compiler, XdmNode document) throws SaxonApiException {
        Map<String, String> namespaces = new HashMap<>();

        XPathExecutable executable = compiler.compile("//*");
        XPathSelector selector = executable.load();
        selector.setContextItem(document);

        for (XdmSequenceIterator it = selector.iterator(); it.hasNext(); ) {
            XdmNode node = (XdmNode) it.next();

            for (XdmSequenceIterator nsIterator = node.axisIterator(Axis.NAMESPACE); nsIterator.hasNext(); ) {
                XdmNode namespaceNode = (XdmNode) nsIterator.next();

                // A namespace node with no name is treated as having an empty prefix.
                String prefix = namespaceNode.getNodeName() != null ? namespaceNode.getNodeName().getLocalName() : "";
                String uri = namespaceNode.getStringValue();

                // The default namespace has an empty prefix and is skipped, so unprefixed steps
                // rely on local-name() matching.
                if (prefix.isEmpty()) {
                    continue;
                }

                namespaces.put(prefix, uri);
            }
        }

        return namespaces;
    }
}
