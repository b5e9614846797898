// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Body of a directory service answer that carries a list of keys or objects (each as its own
 * element, read through the element declarations of {@link ObjectFactory}) and the log.
 */
@XmlType(name = "DirectoryResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class DirectoryResponse {

    @XmlElement(name = "LogMessageCollection")
    private LogMessageCollection logMessageCollection;

    @XmlAnyElement(lax = true)
    private List<Object> content = new ArrayList<>();

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public List<Object> getContent() {
        return content;
    }
}
