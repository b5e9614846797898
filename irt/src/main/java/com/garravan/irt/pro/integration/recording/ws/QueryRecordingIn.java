package com.garravan.irt.pro.integration.recording.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * IN PARAMETER of the command, empty
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryRecordingIn", propOrder = {})
public class QueryRecordingIn {
}
