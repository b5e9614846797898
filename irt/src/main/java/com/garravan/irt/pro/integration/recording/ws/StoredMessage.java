/*
 * Carries one stored message through XML binding: identifiers, size, creation time, checksum,
 * payload bytes, a compression flag and free-form key/value metadata, marshalled in the propOrder
 * sequence. Identifier and checksum strings are trimmed and whitespace-collapsed on unmarshal,
 * while the date and the metadata map pass through their own adapters. Getters return the stored
 * objects themselves, so the payload array and metadata map are shared with callers. getMetadata
 * builds an empty metadata holder on demand.
 */
package com.garravan.irt.pro.integration.recording.ws;

import com.garravan.irt.pro.integration.util.DateAdapter;
import com.garravan.irt.pro.integration.util.MetadataAdapter;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoredMessage", propOrder = {
    "messageId",
    "webAppId",
    "testCaseId",
    "recordingRequestId",
    "testRunId",
    "groupId",
    "messageSize",
    "creationDate",
    "checksum",
    "payload",
    "compressed",
    "metadata"
})
public class StoredMessage {

    // Declared as schema type token, and with the collapsed-string adapter an id read as " m  1 "
    // is held as "m 1".
    @XmlElement(name = "MessageId", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String messageId;
    @XmlElement(name = "WebAppId", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String webAppId;
    @XmlElement(name = "TestCaseId")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String testCaseId;
    @XmlElement(name = "RecordingRequestId")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String recordingRequestId;
    @XmlElement(name = "TestRunId")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String testRunId;
    @XmlElement(name = "GroupId")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String groupId;
    // A primitive with default 0, so an absent MessageSize element leaves the size at 0 rather
    // than null; it is set on its own, apart from the payload.
    @XmlElement(name = "MessageSize", required = true)
    private int messageSize = 0;
    // The date is converted to and from its XML text by DateAdapter rather than by the default
    // date mapping.
    @XmlElement(name = "CreationDate", required = true)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date creationDate;
    @XmlElement(name = "Checksum")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    private String checksum;
    // JAXB maps a byte array to base64Binary, so the bytes travel as base64 text; the getter and
    // setter hand over the array itself without copying it.
    @XmlElement(name = "Payload")
    private byte[] payload;
    // Primitive boolean, so it reads false whenever the element is missing.
    @XmlElement(name = "Compressed", required = true)
    private boolean compressed;
    @XmlElement(name = "Metadata")
    private Metadata metadata;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getWebAppId() {
        return webAppId;
    }

    public void setWebAppId(String webAppId) {
        this.webAppId = webAppId;
    }

    public String getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(String testCaseId) {
        this.testCaseId = testCaseId;
    }

    public String getRecordingRequestId() {
        return recordingRequestId;
    }

    public void setRecordingRequestId(String recordingRequestId) {
        this.recordingRequestId = recordingRequestId;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(int messageSize) {
        this.messageSize = messageSize;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    // Lazily creates an empty Metadata so callers can put entries without a null check, and keeps
    // it so later calls return the same holder.
    public Metadata getMetadata() {
        if (metadata == null) {
            metadata = new Metadata();
        }
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Metadata")
    public static class Metadata {

        @XmlElement(name = "values")
        @XmlJavaTypeAdapter(MetadataAdapter.class)
        private Map<String, String> values;

        /**
         * The first call creates a TreeMap, so entries iterate in key order; a map passed to
         * setValues replaces it and keeps whatever ordering that map has.
         */
        public Map<String, String> getValues() {
            if (values == null) {
                values = new TreeMap<>();
            }
            return values;
        }

        public void setValues(Map<String, String> values) {
            this.values = values;
        }

        /**
         * Goes through getValues so the map exists first, and returns the value previously held
         * under the key, or null if there was none. While the default TreeMap is in use, a null
         * key throws NullPointerException.
         */
        public String put(String key, String value) {
            return getValues().put(key, value);
        }
    }
}
