/*
 * Wraps a stored binary payload, optionally compressed, with JSON metadata held in additionalData
 * and parsed lazily into an AdditionalData object that the name, extension and encoding lookups
 * read. Every payload read goes through getDecompressedPayload, which compress, decompress,
 * stringifyPayload and the Base64 getter all build on. stringifyPayload decodes the payload with
 * getEncoding, and strigifyAndTruncatePayload then caps the text at MEGABYTE_IN_BYTES characters.
 * Callers that edit the parsed metadata must call serializeAdditionalData to write it back, while
 * setAdditionalData drops the cached parse so the next read reparses the new string.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.util.IrtUtils;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Getter
@Setter
@ToString
@Slf4j
public class BlobStoreEntry extends AbstractEntity {

    /**
     * Group 1 is everything before the last dot, since it is greedy, and group 2 is the
     * word-character suffix after it; "a.b.txt" gives "a.b" and "txt", while "a.b-c" does not
     * match.
     */
    private final String fileWithExtensionPattern = "^(.*)\\.([\\w]+)$";

    public static final int MEGABYTE_IN_BYTES = 1048576;

    private BlobStoreEntryType entryType;
    private boolean compressed;

    @ToString.Exclude
    private byte[] payload;
    /**
     * Length of the payload as currently stored, so after compress it holds the compressed length,
     * not the original size.
     */
    private long payloadSize;

    private Date creationDate;
    private String createdBy;

    @JsonIgnore
    private String organizationId;

    private String additionalData;
    @ToString.Exclude
    private String stringifiedPayload;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private boolean truncated;
    /**
     * Whole megabytes of characters in the stringified payload, rounded down by integer division.
     */
    private long stringifiedPayloadSize;
    private List<RunStepProperty> messageHeaders;

    /**
     * Falls back to UTF-8 when the metadata names no encoding; reading the metadata may trigger
     * its lazy parse.
     */
    public String getEncoding() {
        if (getDeserializedAdditionalData().getEncoding() != null) {
            return getDeserializedAdditionalData().getEncoding();
        }
        return "UTF-8";
    }

    public BlobStoreEntry stringifyPayload() {
        // With no payload, stringifiedPayload keeps whatever value it already had.
        if (payload == null) {
            return this;
        }

        try {
            byte[] decompressedPayload = getDecompressedPayload();
            // If decompression failed and returned null, the String constructor throws, and the
            // catch below turns that into an error text.
            stringifiedPayload = new String(decompressedPayload, getEncoding());
        } catch (Exception ex) {
            log.warn("Error occurred while stringifying payload.", ex);
            // The failure is stored as the payload text rather than rethrown, so the method still
            // returns this entry.
            stringifiedPayload = "Error occurred while decompress payload: " + ex.getMessage();
        }
        return this;
    }

    @JsonIgnore
    public String getDecompressedBase64EncodedPayload() {
        if (payload == null) {
            return null;
        }

        byte[] payloadToEncode = getDecompressedPayload();
        return Base64.encodeBase64String(payloadToEncode);
    }

    @JsonIgnore
    public byte[] getDecompressedPayload() {
        try {
            if (payload == null) {
                return null;
            }

            // For an uncompressed entry the stored array itself is returned, not a copy.
            byte[] decompressedPayload = payload;
            if (compressed) {
                decompressedPayload = ZipUtils.decompress(payload);
            }
            return decompressedPayload;
        } catch (IOException ex) {
            log.warn("Error occurred while getting decompressed payload: " + ExceptionUtils.getRootCause(ex), ex);
            // IO failures yield null rather than an exception, so callers must handle a null
            // result.
            return null;
        }
    }

    public String getName() {
        // Uses the metadata name when it is not blank, otherwise the inherited id.
        return StringUtils.isNotBlank(getDeserializedAdditionalData().getName()) ? getDeserializedAdditionalData().getName() : id;
    }

    public String getNameWithExtension() {
        String extension = determineExtension();
        return getNameWithAlreadyDefinedExtension(extension);
    }

    public String getNameWithExtension(String defaultExtension) {
        String extension = determineExtension();
        if (StringUtils.isEmpty(extension)) {
            extension = defaultExtension;
        }
        return getNameWithAlreadyDefinedExtension(extension);
    }

    private String getNameWithAlreadyDefinedExtension(String extension) {
        String name = getName();
        // Keeps the name as is when its suffix already equals the extension or no extension is
        // given; "report.xml" with "xml" stays, "report" becomes "report.xml", and "report.txt"
        // with "xml" becomes "report.txt.xml".
        if ((name.matches(fileWithExtensionPattern) && name.replaceAll(fileWithExtensionPattern, "$2").equals(extension))
                || StringUtils.isBlank(extension)) {
            return name;
        } else {
            return String.format("%s.%s", name, extension);
        }
    }

    public String getNameWithoutExtension() {
        String extension = determineExtension();
        String name = getName();
        // Strips the suffix only when it equals the determined extension; with no metadata
        // extension the name's own suffix is chosen, so "a.b.txt" becomes "a.b".
        if (name.matches(fileWithExtensionPattern) && name.replaceAll(fileWithExtensionPattern, "$2").equals(extension)) {
            return name.replaceAll(fileWithExtensionPattern, "$1");
        }
        return name;
    }

    /**
     * Tries, in order, the metadata extension, the suffix of getName, then an XML check of the
     * decompressed payload, and returns an empty string if none applies; the last step may
     * decompress the whole payload.
     */
    public String determineExtension() {
        if (StringUtils.isNotBlank(getDeserializedAdditionalData().getExtension())) {
            return getDeserializedAdditionalData().getExtension();
        }
        String fileName = getName();
        if (fileName.matches(fileWithExtensionPattern)) {
            return fileName.replaceAll(fileWithExtensionPattern, "$2");
        }
        byte[] decompressedPayload = getDecompressedPayload();
        if (decompressedPayload != null && XMLUtils.isValidXmlDocument(decompressedPayload)) {
            return "xml";
        }
        return "";
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parsed once and cached; setAdditionalData resets the cache so that a new string is
        // picked up.
        if (deserializedAdditionalData == null) {
            BlobStoreEntry.deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
        // Keeps payloadSize in step with the array; null and empty arrays both give 0.
        if (ArrayUtils.isEmpty(payload)) {
            payloadSize = 0;
        } else {
            payloadSize = payload.length;
        }
    }

    public void clearPayload() {
        // Only the array is dropped; payloadSize and compressed keep their values.
        payload = null;
    }

    public static String determineEncoding(byte[] payload) {
        try {
            CharsetDetector charsetDetector = new CharsetDetector();
            if (ArrayUtils.isEmpty(payload)) {
                return "UTF-8";
            }
            charsetDetector.setText(payload);

            // ICU orders the matches by falling confidence on a 0 to 100 scale, so index 0 is the
            // best guess.
            CharsetMatch[] charsetMatches = charsetDetector.detectAll();
            if (ArrayUtils.isEmpty(charsetMatches) || charsetMatches[0].getName().equals("UTF-8")) {
                return "UTF-8";
            } else {
                CharsetMatch firstMatch = charsetMatches[0];
                List<CharsetMatch> selectResult = ListUtils.select(Arrays.asList(charsetMatches),
                    charsetMatch -> charsetMatch.getName().equals("UTF-8")
                );
                CharsetMatch utf8Match = CollectionUtils.isNotEmpty(selectResult) ? selectResult.get(0) : null;

                if (utf8Match == null) {
                    return firstMatch.getName();
                } else if (firstMatch.getConfidence() - utf8Match.getConfidence() <= 25) {
                    return utf8Match.getName();
                } else {
                    return firstMatch.getName();
                }
            }
        } catch (Exception ex) {
            log.warn("Couldn't determine encoding: " + ex.getMessage());
            // Any detector failure falls back to UTF-8 instead of propagating.
            return "UTF-8";
        }
    }

    public void compress() throws IOException {
        // The flag check keeps already compressed data from being compressed a second time.
        if (!compressed) {
            payload = ZipUtils.compress(payload);
            compressed = true;
            payloadSize = payload.length;
        }
    }

    public void decompress() throws IOException {
        if (compressed) {
            payload = getDecompressedPayload();
            compressed = false;
            if (ArrayUtils.isEmpty(payload)) {
                payloadSize = 0;
            } else {
                payloadSize = payload.length;
            }
        }
    }

    public void serializeAdditionalData() {
        // Writes the cached metadata back into the JSON string; this is needed after editing the
        // object from getDeserializedAdditionalData, since JSON output ignores that object.
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @JsonIgnore
    public BlobStoreEntry getSelf() {
        return this;
    }

    public static BlobStoreEntry copyBlobStoreEntry(BlobStoreEntry blobStoreEntryToCopy) {
        // Shallow copy: the payload array is shared, the metadata cache starts empty so it is
        // reparsed on first access, creationDate is set to now, and fields such as createdBy,
        // messageHeaders and the stringified payload are not copied.
        BlobStoreEntry copiedBlobStoreEntry = new BlobStoreEntry();
        copiedBlobStoreEntry.organizationId = blobStoreEntryToCopy.organizationId;
        copiedBlobStoreEntry.entryType = blobStoreEntryToCopy.entryType;
        copiedBlobStoreEntry.compressed = blobStoreEntryToCopy.compressed;
        copiedBlobStoreEntry.payload = blobStoreEntryToCopy.payload;
        copiedBlobStoreEntry.payloadSize = blobStoreEntryToCopy.payloadSize;
        copiedBlobStoreEntry.additionalData = blobStoreEntryToCopy.additionalData;
        copiedBlobStoreEntry.creationDate = new Date();
        return copiedBlobStoreEntry;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for BlobStoreEntry model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, BlobStoreEntry.AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for BlobStoreEntry model.", serializedAdditionalData), ex);
        }
    }

    public static void deserializeAdditionalData(BlobStoreEntry blobStoreEntry) {
        // A null string yields a default AdditionalData, so a missing string gives empty metadata
        // rather than null.
        if (blobStoreEntry.additionalData != null) {
            blobStoreEntry.setDeserializedAdditionalData(BlobStoreEntry.deserializeAdditionalData(blobStoreEntry.additionalData));
        } else {
            blobStoreEntry.setDeserializedAdditionalData(new BlobStoreEntry.AdditionalData());
        }
    }

    public void setAdditionalData(String additionalData) {
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void strigifyAndTruncatePayload() {
        stringifyPayload();
        String stringifiedPayload = getStringifiedPayload();

        // Counts characters, not bytes: 2,500,000 characters gives 2, and anything below 1,048,576
        // gives 0.
        setStringifiedPayloadSize(StringUtils.length(stringifiedPayload) / MEGABYTE_IN_BYTES);

        // Truncation runs only above MEGABYTE_IN_BYTES characters and marks the entry as
        // truncated; shorter text leaves truncated unchanged.
        if (StringUtils.length(stringifiedPayload) > MEGABYTE_IN_BYTES) {
            String truncatedPayload = IrtUtils.truncateWhenUTF8(stringifiedPayload, MEGABYTE_IN_BYTES);
            setStringifiedPayload(truncatedPayload);
            setTruncated(true);
        }
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @ToString
    public static class AdditionalData implements Serializable {

        private String payloadHash;

        private String extension;
        private String name;

        private FileType fileType;
        private String encoding;
        private boolean isFinished;

        private String agentId;
        private String ticketId;

        private Date attachmentCreationDate;

        private boolean dataStoreEntry;

        private boolean hasConfidentialData;

        public AdditionalData(String payloadHash) {
            this.payloadHash = payloadHash;
        }

    }

}
