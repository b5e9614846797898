/*
 * Empty JAXB-bound reply type for codelist creation; it declares no fields, so it carries no
 * content.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistCreateRequestResponse")
public class CodelistCreateRequestResponse {

}
