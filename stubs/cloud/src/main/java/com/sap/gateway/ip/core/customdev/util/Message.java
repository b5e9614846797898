// Stand-in for the message type of Cloud Integration's script API, which no registry serves: the
// members a script step uses (body, headers, exchange properties), so the runner iFlow of the cloud
// stand-in can run scripts written against it.
package com.sap.gateway.ip.core.customdev.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A message passed through a script step: body, headers and exchange properties. */
public class Message {

    private Object body;
    private Map<String, Object> headers = new LinkedHashMap<>();
    private Map<String, Object> properties = new LinkedHashMap<>();

    public Message(Object body, Map<String, ?> headers, Map<String, ?> properties) {
        this.body = body;
        this.headers.putAll(headers);
        this.properties.putAll(properties);
    }

    public Object getBody() {
        return body;
    }

    /** The body as the given type: String, byte[] or a Reader; else the body itself. */
    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> type) {
        if (body == null || type.isInstance(body)) {
            return (T) body;
        }
        String text = body instanceof byte[] ? new String((byte[]) body, StandardCharsets.UTF_8) : body.toString();
        if (type == String.class) {
            return (T) text;
        }
        if (type == byte[].class) {
            return (T) text.getBytes(StandardCharsets.UTF_8);
        }
        if (type == java.io.Reader.class) {
            return (T) new java.io.StringReader(text);
        }
        if (type == java.io.InputStream.class) {
            return (T) new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
        return (T) body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    @SuppressWarnings("unchecked")
    public <T> T getHeader(String name, Class<T> type) {
        return (T) headers.get(name);
    }

    public void setHeader(String name, Object value) {
        headers.put(name, value);
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = new LinkedHashMap<>(headers);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = new LinkedHashMap<>(properties);
    }
}
