// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterGroup")
public class ParameterGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "Parameter")
    @Builder.Default
    private java.util.List<RestrictedGenericProperty> parameter = new java.util.ArrayList<>();

    @XmlElement(name = "ParameterGroupID")
    private String parameterGroupID;
}
