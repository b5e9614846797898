package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Direction of the messages an agreement covers, seen from the own company.
 */
@XmlType(name = "MessageDirections")
@XmlEnum
public enum MessageDirections {

    INBOUND,
    OUTBOUND
}
