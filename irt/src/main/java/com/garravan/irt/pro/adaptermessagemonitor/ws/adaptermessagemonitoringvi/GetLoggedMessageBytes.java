/*
 * Holds the getLoggedMessageBytes root element, which names one message by key, one of its logged
 * versions, and whether to look in the archive; the bytes come back in
 * GetLoggedMessageBytesResponse.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of getLoggedMessageBytes: one logged version of a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"messageKey", "version", "archive"})
@XmlRootElement(name = "getLoggedMessageBytes")
public class GetLoggedMessageBytes {

    @XmlElement(name = "messageKey")
    protected String messageKey;

    // The version is passed as a string and not checked here; a null value leaves the element out.
    @XmlElement(name = "version")
    protected String version;

    // A primitive, so it is always sent and defaults to false.
    @XmlElement(name = "archive")
    protected boolean archive;

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String value) {
        this.messageKey = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean value) {
        this.archive = value;
    }
}
