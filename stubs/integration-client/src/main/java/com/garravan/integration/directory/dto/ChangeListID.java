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
@XmlType(name = "ChangeListID")
public class ChangeListID implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "ChangeListID")
    private String changeListID;

    @XmlElement(name = "Description")
    private com.garravan.integration.directory.dto.global.LONGDescription description;

    @XmlElement(name = "Name")
    private String name;
}
