/*
 * Request body whose single Creator element JAXB binds straight from the private field; the
 * creator it holds selects whose open change lists are queried.
 */
package com.garravan.irt.pro.integration.directoryutils.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the open change lists of one creator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryOpenChangeListsIn", propOrder = {
    "creator"
})
public class QueryOpenChangeListsIn {

    // Field access means JAXB reads and writes this field directly, bypassing the accessors below.
    @XmlElement(name = "Creator", required = true)
    private String creator;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
