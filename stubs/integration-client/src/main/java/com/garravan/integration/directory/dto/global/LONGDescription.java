// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto.global;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A text in one language: the element's text, with the language as its languageCode attribute.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LONGDescription")
public class LONGDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "languageCode")
    private String languageCode;

    @XmlValue
    private String value;
}
