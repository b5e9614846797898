/*
 * Empty request payload for listing all testing templates; its element has no children, so the
 * element name alone selects the call.
 */
package com.garravan.irt.pro.integration.transferring.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTestingTemplatesIn", propOrder = {})
public class GetTestingTemplatesIn {
}
