/*
 * Holds a message's headers, properties and body.
 */
package com.garravan.irt.common.dto.testgroovygeneration;

import java.util.HashMap;
import java.util.Map;

import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
public class MessageTestData {

    private Map<String,Object> headers;
    private Map<String,Object> properties;
    private Object body;

    /**
     * Creates an empty HashMap on the first read, so callers can put entries into the result
     * directly; a null passed to the setter is replaced the same way on the next read.
     */
    public Map<String, Object> getHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        return headers;
    }

    public Map<String, Object> getProperties() {
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }

    public Object getBody() {
        return body;
    }

}
