package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a data class bound to XML, not a Java exception, so it cannot be thrown. The suppressed
 * list holds the Throwable from this same package.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplateException", propOrder = {
    "message",
    "suppressed"
})
public class TemplateException {

    // There are no XmlElement annotations, so the element names are the field names as they stand.
    protected String message;
    protected List<Throwable> suppressed;

    /**
     * Gets the value of the message property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the suppressed property.
     *
     * @return possible object is
     * {@link Throwable }
     */
    public List<Throwable> getSuppressed() {
        // Creates the list lazily, so the getter never returns null.
        if (suppressed == null) {
            suppressed = new ArrayList<>();
        }
        return this.suppressed;
    }
}
