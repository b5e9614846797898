/*
 * Empty JAXB type for schema type TemplateCreateRequestResponse; it marshals to an element with no
 * child content.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplateCreateRequestResponse")
public class TemplateCreateRequestResponse {

}
