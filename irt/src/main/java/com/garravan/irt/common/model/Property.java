package com.garravan.irt.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A named setting of an organization (or of an agent). Properties whose name starts with "pwd"
 * hold secrets: they are stored encrypted and leave the server only as the stub.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class Property extends AbstractEntity {

    /**
     * Prefix of the names of password properties.
     */
    public static final String PASSWORD_PROPERTY_PREFIX = "pwd";

    /**
     * The stub that replaces the value of a password property.
     */
    public static final String PWD_STUB = "SECURED";

    private String organizationId;

    private String agentId;

    private String name;

    @ToString.Exclude
    private String value;

    public Property(String organizationId, String name, String value) {
        this.organizationId = organizationId;
        this.name = name;
        this.value = value;
    }

    public static Property create(String organizationId, String name, String value) {
        return new Property(organizationId, name, value);
    }

    public boolean isPasswordProperty() {
        return StringUtils.startsWith(name, PASSWORD_PROPERTY_PREFIX);
    }

    /**
     * Null properties are skipped.
     */
    public static void replacePasswordPropertyByStub(Property property) {
        if (property != null && property.isPasswordProperty()) {
            property.value = PWD_STUB;
        }
    }

    public static void replacePasswordPropertiesByStub(List<Property> properties) {
        if (CollectionUtils.isEmpty(properties)) {
            return;
        }
        properties.forEach(Property::replacePasswordPropertyByStub);
    }

    /**
     * Name to value, in the order of the list; "true" and "false" become booleans, any other value
     * stays a string.
     */
    public static Map<String, Object> toObjectMap(List<Property> properties) {
        Map<String, Object> propertyMap = new LinkedHashMap<>();
        if (properties == null) {
            return propertyMap;
        }
        for (Property property : properties) {
            String value = property.getValue();
            if ("true".equals(value) || "false".equals(value)) {
                propertyMap.put(property.getName(), Boolean.valueOf(value));
            } else {
                propertyMap.put(property.getName(), value);
            }
        }
        return propertyMap;
    }
}
