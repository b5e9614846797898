/*
 * Fault detail entry that JAXB binds from its fields, writing severity before text.
 */
package com.garravan.irt.pro.integration.supporttool.global;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One detail entry of a service fault: its severity and text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExchangeLogData", propOrder = {
    "severity",
    "text"
})
public class ExchangeLogDataType {

    // With no annotation, this element takes the field name severity and is optional, so it stays
    // null when absent. Only text is marked required.
    protected String severity;

    @XmlElement(required = true)
    protected String text;

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String value) {
        this.severity = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }
}
