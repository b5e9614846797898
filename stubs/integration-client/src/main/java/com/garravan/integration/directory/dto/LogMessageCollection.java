// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Log of a directory modify/check call, one entry per object concerned.
 */
@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@javax.xml.bind.annotation.XmlType(name = "LogMessageCollection")
public class LogMessageCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "LogMessageIntegratedConfiguration")
    private List<LogMessageMessageHeader> logMessageIntegratedConfiguration = new ArrayList<>();
}
