// Stand-in for Cloud Integration's runtime of a deployed iFlow: not its code, it runs the Groovy script
// and XSLT mapping steps of the bundle's integration process, in the order of its sequence flows.
package com.garravan.stubs.cloud;

import com.sap.gateway.ip.core.customdev.util.Message;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A step is a call activity of the integration process: a script (activityType Script, its
 * script file and function) or an XSLT mapping (activityType Mapping, its mappingpath). Other
 * activities pass the message on unchanged.
 */
final class IFlowRuntime {

    /** One step run: its model step id, activity type and the body it left. */
    static final class StepRun {
        final String modelStepId;
        final String activity;
        final String body;

        StepRun(String modelStepId, String activity, String body) {
            this.modelStepId = modelStepId;
            this.activity = activity;
            this.body = body;
        }
    }

    /** The step that failed and why. */
    static final class StepFailure extends Exception {
        final String modelStepId;

        StepFailure(String modelStepId, Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
            this.modelStepId = modelStepId;
        }
    }

    /**
     * A script's messageLogFactory and the log getMessageLog(message) gives it: attachments
     * (name, media type, text) added to the message processing log of the run.
     */
    public static final class MessageLog {
        final List<String[]> attachments = new ArrayList<>();

        public MessageLog getMessageLog(Object message) {
            return this;
        }

        public void addAttachmentAsString(String name, String text, String mediaType) {
            attachments.add(new String[] {name, mediaType, text});
        }
    }

    private IFlowRuntime() {
    }

    /** Runs the message through the steps of the bundle, scripts logging to messageLog; gives back each step's run. */
    static List<StepRun> run(Map<String, byte[]> bundle, Message message, MessageLog messageLog) throws Exception {
        List<StepRun> runs = new ArrayList<>();
        for (Element step : steps(bundle)) {
            Map<String, String> properties = properties(step);
            String id = step.getAttribute("id");
            String activity = properties.getOrDefault("activityType", "");
            try {
                if (activity.equals("Script") && properties.containsKey("script")) {
                    Binding binding = new Binding();
                    binding.setVariable("messageLogFactory", messageLog);
                    Script script = new GroovyShell(IFlowRuntime.class.getClassLoader(), binding)
                        .parse(new String(bundle.get("src/main/resources/script/" + properties.get("script")), StandardCharsets.UTF_8));
                    Object result = script.invokeMethod(properties.getOrDefault("scriptFunction", "processData"), new Object[] {message});
                    if (result instanceof Message && result != message) {
                        Message returned = (Message) result;
                        message.setBody(returned.getBody());
                        message.setHeaders(returned.getHeaders());
                        message.setProperties(returned.getProperties());
                    }
                } else if (activity.equals("Mapping") && "XSLTMapping".equals(properties.get("subActivityType"))) {
                    byte[] xslt = bundle.getOrDefault(properties.get("mappingpath") + ".xsl", bundle.get(properties.get("mappingpath") + ".xslt"));
                    Transformer transformer = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", IFlowRuntime.class.getClassLoader())
                        .newTransformer(new StreamSource(new ByteArrayInputStream(xslt)));
                    message.getHeaders().forEach(transformer::setParameter);
                    message.getProperties().forEach(transformer::setParameter);
                    StringWriter out = new StringWriter();
                    transformer.transform(new StreamSource(new StringReader(message.getBody(String.class))), new StreamResult(out));
                    message.setBody(out.toString());
                }
            } catch (Exception | LinkageError ex) {
                throw new StepFailure(id, ex);
            }
            runs.add(new StepRun(id, activity, message.getBody(String.class)));
        }
        return runs;
    }

    /** The call activities met following the sequence flows from the start event. */
    static List<Element> steps(Map<String, byte[]> bundle) throws Exception {
        List<Element> steps = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : bundle.entrySet()) {
            if (!file.getKey().endsWith(".iflw")) {
                continue;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document model = factory.newDocumentBuilder().parse(new ByteArrayInputStream(file.getValue()));
            Map<String, String> next = new HashMap<>();
            NodeList flows = model.getElementsByTagNameNS("*", "sequenceFlow");
            for (int i = 0; i < flows.getLength(); i++) {
                Element flow = (Element) flows.item(i);
                next.putIfAbsent(flow.getAttribute("sourceRef"), flow.getAttribute("targetRef"));
            }
            Map<String, Element> activities = new HashMap<>();
            NodeList calls = model.getElementsByTagNameNS("*", "callActivity");
            for (int i = 0; i < calls.getLength(); i++) {
                activities.put(((Element) calls.item(i)).getAttribute("id"), (Element) calls.item(i));
            }
            NodeList starts = model.getElementsByTagNameNS("*", "startEvent");
            String current = starts.getLength() == 0 ? null : ((Element) starts.item(0)).getAttribute("id");
            while (next.containsKey(current) && steps.size() <= activities.size()) {
                current = next.get(current);
                if (activities.containsKey(current)) {
                    steps.add(activities.get(current));
                }
            }
        }
        return steps;
    }

    /** The key/value properties of a step. */
    private static Map<String, String> properties(Element step) {
        Map<String, String> properties = new HashMap<>();
        NodeList keys = step.getElementsByTagName("key");
        for (int i = 0; i < keys.getLength(); i++) {
            Element key = (Element) keys.item(i);
            NodeList values = ((Element) key.getParentNode()).getElementsByTagName("value");
            properties.put(key.getTextContent(), values.getLength() == 0 ? "" : values.item(0).getTextContent());
        }
        return properties;
    }
}
