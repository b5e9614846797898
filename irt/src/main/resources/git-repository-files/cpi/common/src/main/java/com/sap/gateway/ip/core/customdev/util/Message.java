// Stand-in for the message class of the tenant's script runtime, so that the iFlow scripts compile
// and run in the script tests: the body, the headers and the exchange properties of one message.
package com.sap.gateway.ip.core.customdev.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Message {

    /**
     * Kept as it was set; getBody(Class) converts on each call and never stores its result.
     */
    private Object body;
    private Map<String, Object> headers = new HashMap<>();
    private Map<String, Object> properties = new HashMap<>();

    public Object getBody() {
        return body;
    }

    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> type) {
        // A null body, or one already of the requested type, comes back unchanged; a byte[] asked
        // for as byte[] is not copied.
        if (body == null || type.isInstance(body)) {
            return (T) body;
        }
        // A byte array is read as UTF-8 and any other body through toString. So an Integer body
        // asked for as an InputStream yields the UTF-8 bytes of its text.
        String text = body instanceof byte[] ? new String((byte[]) body, StandardCharsets.UTF_8) : body.toString();
        if (type == String.class) {
            return (T) text;
        }
        if (type == byte[].class) {
            return (T) text.getBytes(StandardCharsets.UTF_8);
        }
        if (type == InputStream.class) {
            return (T) new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
        if (type == Reader.class) {
            return (T) new StringReader(text);
        }
        // For a type not handled above, the body is not an instance of it, so cast throws
        // ClassCastException.
        return type.cast(body);
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public <T> T getHeader(String name, Class<T> type) {
        // A missing header gives null, and a value of another type throws ClassCastException.
        return type.cast(headers.get(name));
    }

    public void setHeader(String name, Object value) {
        headers.put(name, value);
    }

    public void setHeaders(Map<String, Object> headers) {
        // Copies the map, so later changes to the caller's map are not seen; getHeaders, by
        // contrast, returns the live map.
        this.headers = new HashMap<>(headers);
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
        // Copied like the headers; getProperties returns the live map.
        this.properties = new HashMap<>(properties);
    }
}
