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
@XmlType(name = "MappingParameters")
public class MappingParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "Channel")
    private java.util.List<ChannelProperty> channel = new java.util.ArrayList<>();

    @XmlElement(name = "Integer")
    private java.util.List<IntegerProperty> integer = new java.util.ArrayList<>();

    @XmlElement(name = "String")
    private java.util.List<RestrictedGenericProperty> string = new java.util.ArrayList<>();
}
