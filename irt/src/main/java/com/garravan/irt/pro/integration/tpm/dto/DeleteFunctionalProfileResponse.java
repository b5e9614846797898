/*
 * Empty JAXB-bound reply type for functional profile deletion; it declares no fields and carries
 * no content.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteFunctionalProfileResponse")
public class DeleteFunctionalProfileResponse {

}
