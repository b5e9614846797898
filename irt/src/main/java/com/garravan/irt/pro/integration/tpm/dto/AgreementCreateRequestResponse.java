/*
 * Empty JAXB-bound reply type for agreement creation; it declares no fields, so it carries no
 * content.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgreementCreateRequestResponse")
public class AgreementCreateRequestResponse {

}
