/*
 * Code list entry that JAXB binds from its fields as a Key element followed by a Value element, in
 * the order propOrder sets.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of a code list: a code and its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPMCodeListProperty", propOrder = {"key", "value"})
public class TPMCodeListProperty {

    // Both elements are optional, so an absent one leaves its field null. The setters store values
    // without any check.
    @XmlElement(name = "Key")
    protected String key;

    @XmlElement(name = "Value")
    protected String value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
