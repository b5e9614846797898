// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Kind of a condition operand in the Integration Directory API.
 */
@XmlEnum
public enum ExtractorTypeCode {
    @XmlEnumValue("XPath") X_PATH,
    @XmlEnumValue("Constant") CONSTANT,
    @XmlEnumValue("MessageHeaderField") MESSAGE_HEADER_FIELD,
    @XmlEnumValue("TechnicalContextObject") TECHNICAL_CONTEXT_OBJECT,
    @XmlEnumValue("ContextObject") CONTEXT_OBJECT
}
