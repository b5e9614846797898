/*
 * Empty JAXB-bound reply type for codelist updates; with no fields, it maps to an element without
 * content.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistUpdateRequestResponse")
public class CodelistUpdateRequestResponse {

}
