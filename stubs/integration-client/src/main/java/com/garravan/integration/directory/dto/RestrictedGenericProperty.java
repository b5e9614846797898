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
@XmlType(name = "RestrictedGenericProperty")
public class RestrictedGenericProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "ControlPwd")
    private String controlPwd;

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "SecStoreId")
    private String secStoreId;

    @XmlElement(name = "Type")
    private String type;

    @XmlElement(name = "Value")
    private String value;
}
