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
@XmlType(name = "InterfaceDetermination")
public class InterfaceDetermination implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "InterfaceDeterminationID")
    private MessageHeaderID interfaceDeterminationID;

    @XmlElement(name = "Rule")
    private java.util.List<InterfaceDeterminationRule> rule = new java.util.ArrayList<>();
}
