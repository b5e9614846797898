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
@XmlType(name = "GenericProperty")
public class GenericProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "ControlPwd")
    private String controlPwd;

    @XmlElement(name = "IsPassword")
    @lombok.Getter(lombok.AccessLevel.NONE)
    @lombok.Setter(lombok.AccessLevel.NONE)
    private Boolean isPassword;

    public Boolean isIsPassword() {
        return isPassword;
    }

    public void setIsPassword(Boolean value) {
        this.isPassword = value;
    }

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "Namespace")
    private String namespace;

    @XmlElement(name = "SecStoreId")
    private String secStoreId;

    @XmlElement(name = "Value")
    private GenericPropertyValue value;

    /** The value (the same as {@link #getValue()}). */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public GenericPropertyValue getPropertyValue() {
        return value;
    }
}
