/*
 * Builds a response envelope that is itself a HashMap, so a JSON serializer writes each entry as a
 * top-level field. Each setter stores its value under a fixed key and returns the same instance
 * for chaining. The getters read values back and cast them. The only way to make one is the static
 * create().
 */
package com.garravan.irt.rest.dto;

import java.util.HashMap;

public class ResponseDto extends HashMap<String, Object> {

    private ResponseDto() {
    }

    public static ResponseDto create() {
        return new ResponseDto();
    }

    public ResponseDto data(Object data) {
        put("data", data);
        return this;
    }

    public ResponseDto message(String message) {
        put("message", message);
        return this;
    }

    public ResponseDto additionalData(Object additionalData) {
        put("additionalData", additionalData);
        return this;
    }

    public ResponseDto editable(boolean editable) {
        put("editable", editable);
        return this;
    }

    public ResponseDto errorType(String errorType) {
        put("errorType", errorType);
        return this;
    }

    public ResponseDto userPermissions(UserPermissions userPermissions) {
        put("userPermissions", userPermissions);
        return this;
    }

    /**
     * This writes into the same map as the named setters, so a key such as "data" or "message"
     * replaces their value.
     */
    public ResponseDto customProperty(String key, String value) {
        put(key, value);
        return this;
    }

    public ResponseDto customProperty(String key, Boolean value) {
        put(key, value);
        return this;
    }

    public Object getData() {
        return get("data");
    }

    public String getMessage() {
        // This throws ClassCastException if a Boolean was stored under "message" through
        // customProperty.
        return (String) get("message");
    }

    public String getCustomStringProperty(String key) {
        return (String) get(key);
    }

    /**
     * Returns null when the key is absent and throws ClassCastException when the key holds a
     * String.
     */
    public Boolean getCustomBooleanProperty(String key) {
        return (Boolean) get(key);
    }
}
