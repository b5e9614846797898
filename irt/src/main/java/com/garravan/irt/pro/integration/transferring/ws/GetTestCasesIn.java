/*
 * Empty request payload for listing all test cases; JAXB writes it as an element with no child
 * elements.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTestCasesIn", propOrder = {})
public class GetTestCasesIn {
}
