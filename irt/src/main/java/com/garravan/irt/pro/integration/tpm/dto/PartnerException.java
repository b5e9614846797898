/*
 * Holds a fault's message text and its suppressed throwables as a JAXB-bound value, mapped field
 * by field with message first.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PartnerException complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartnerException", propOrder = {
        "message",
        "suppressed"
})
public class PartnerException {

    protected String message;
    protected List<Throwable> suppressed;


    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public List<Throwable> getSuppressed() {
        // Creates the list on first access, so this never returns null; callers add to the
        // returned live list, as there is no setter.
        if (suppressed == null) {
            suppressed = new ArrayList<>();
        }
        return this.suppressed;
    }

}
