/*
 * Run step message property that adds a property type, while the superclass keeps the name and
 * value.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@NoArgsConstructor
@Getter @Setter
public class RunStepProperty extends AbstractMessageProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private PropertyType propertyType;

    public RunStepProperty(PropertyType propertyType, String name, String value) {
        super(name, value);
        this.propertyType = propertyType;
    }

    public String getPropertyTypeTitle() {
        return propertyType != null ? propertyType.getTitle() : "";
    }

    /**
     * Joins the name and type title, so name "id" with a null type gives "id:".
     */
    public String getQualifiedName() {
        return String.format("%s:%s", getName(), getPropertyTypeTitle());
    }
}
