// Stand-in for the runtime of Cloud Integration's script and XSLT runner iFlows: not its code, it runs
// the posted Groovy script or XSLT on the posted message.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.gateway.ip.core.customdev.util.Message;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The runners read a script testing request ({script, functionName, arguments, body, headers,
 * properties}) and answer the resulting message as {body, headers, properties}.
 */
final class Runners {

    private Runners() {
    }

    private static Map<String, String> map(JsonNode node) {
        Map<String, String> map = new LinkedHashMap<>();
        node.fields().forEachRemaining(field -> map.put(field.getKey(), field.getValue().asText()));
        return map;
    }

    /**
     * Runs the function of the script (processData when none is named): a script step function gets
     * the message; a mapping function gets the values of its arguments, taken from the properties and
     * headers by name, and its result becomes the body.
     */
    static byte[] groovy(JsonNode request) throws Exception {
        Message message = new Message(request.path("body").asText(""), map(request.path("headers")), map(request.path("properties")));
        Script script = new GroovyShell(Runners.class.getClassLoader()).parse(request.path("script").asText());
        String function = request.path("functionName").asText("processData");
        JsonNode arguments = request.path("arguments");
        if (arguments.size() == 0 || "MESSAGE".equals(arguments.get(0).path("category").asText())) {
            Object result = script.invokeMethod(function, new Object[] {message});
            message = result instanceof Message ? (Message) result : message;
        } else {
            Object[] values = new Object[arguments.size()];
            for (int i = 0; i < values.length; i++) {
                String name = arguments.get(i).path("name").asText();
                values[i] = message.getProperties().containsKey(name) ? message.getProperty(name) : message.getHeaders().get(name);
            }
            message.setBody(String.valueOf(script.invokeMethod(function, values)));
        }
        return answer(message.getBody(String.class), message.getHeaders(), message.getProperties());
    }

    /** Transforms the body with the XSLT (Saxon); headers and properties are the stylesheet's parameters. */
    static byte[] xslt(JsonNode request) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", Runners.class.getClassLoader());
        Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(request.path("script").asText())));
        Map<String, String> headers = map(request.path("headers"));
        Map<String, String> properties = map(request.path("properties"));
        headers.forEach(transformer::setParameter);
        properties.forEach(transformer::setParameter);
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(request.path("body").asText())), new StreamResult(out));
        return answer(out.toString(), headers, properties);
    }

    private static byte[] answer(String body, Map<String, ?> headers, Map<String, ?> properties) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("body", body);
        answer.put("headers", text(headers));
        answer.put("properties", text(properties));
        return OData.JSON.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> text(Map<String, ?> values) {
        Map<String, String> map = new LinkedHashMap<>();
        values.forEach((name, value) -> map.put(name, String.valueOf(value)));
        return map;
    }
}
