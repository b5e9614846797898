package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An entry of a message's dynamic configuration: a name within a namespace, and its value.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DynamicProperty extends AbstractMessageProperty implements Serializable {

    private String namespace;

    public DynamicProperty(String name, String namespace, String value) {
        super(name, value);
        this.namespace = namespace;
    }

    /**
     * Format is namespace/name.
     */
    public String getQualifiedName() {
        return String.format("%s/%s", namespace, getName());
    }
}
