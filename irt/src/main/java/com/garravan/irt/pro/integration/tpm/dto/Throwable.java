/*
 * JAXB type holding only a list of stack frames; it shadows java.lang.Throwable inside this
 * package, so unqualified Throwable here means this class.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "throwable", propOrder = {
    "stackTrace"
})
public class Throwable {

    @XmlElement(nillable = true)
    protected List<StackTraceElement> stackTrace;

    public List<StackTraceElement> getStackTrace() {
        // Creates the list lazily because there is no setter; callers add frames to the returned
        // list.
        if (stackTrace == null) {
            stackTrace = new ArrayList<>();
        }
        return this.stackTrace;
    }

}
