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
@XmlType(name = "IntegratedConfigurationReceiverInterfaceRule")
public class IntegratedConfigurationReceiverInterfaceRule implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "Condition")
    private Condition condition;

    @XmlElement(name = "Interface")
    @lombok.Getter(lombok.AccessLevel.NONE)
    @lombok.Setter(lombok.AccessLevel.NONE)
    private java.util.List<DesignObjectID> interface_ = new java.util.ArrayList<>();

    public java.util.List<DesignObjectID> getInterface() {
        return interface_;
    }

    public void setInterface(java.util.List<DesignObjectID> value) {
        this.interface_ = value;
    }

    @XmlElement(name = "Mapping")
    private DesignObjectID mapping;

    @XmlElement(name = "MappingParameters")
    private MappingParameters mappingParameters;

    @XmlElement(name = "Operation")
    private String operation;
}
