// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Condition")
public class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "AtomicConditionBlock")
    private java.util.List<AtomicConditionBlock> atomicConditionBlock = new java.util.ArrayList<>();
}
