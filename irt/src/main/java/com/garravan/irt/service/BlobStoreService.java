/*
 * Loads blob store entries by id, scoped to an organization, through the DAO and prepares their
 * payloads for display. One path decompresses an entry in place. Another turns it into a string,
 * records its size in whole megabytes and cuts it at one megabyte. A third builds a string view,
 * reading data-store-entry attachments into a UTF-8 body plus mapped headers, and then drops the
 * raw payload. A missing entry raises ApplicationException.
 */
package com.garravan.irt.service;

import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.response_parser.DataStoreEntryParser;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.BlobStoreEntryServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@SuppressWarnings("java:S6813")
@Service
public class BlobStoreService implements BlobStoreEntryServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(BlobStoreService.class);

    /**
     * This limit of 1,048,576 is used both as the size unit and as the truncation threshold in
     * strigifyAndTruncatePayload, where it is compared with a character count from
     * StringUtils.length.
     */
    public static final int MEGABYTE_IN_BYTES = 1024 * 1024;

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Delegates to the three-argument variant with batchMode false.
     */
    public BlobStoreEntry getDecompressedEntry(String entryId, String organizationId) throws IOException {
        return getDecompressedEntry(entryId, organizationId, false);
    }

    public BlobStoreEntry getDecompressedEntry(String entryId, String organizationId, boolean batchMode) throws IOException {
        log.debug("#getDecompressedEntry: entryId={}, organizationId={}}", entryId, organizationId);
        BlobStoreEntry entry = blobStoreEntryDao.getByIdAndOrganizationId(entryId, organizationId, batchMode);
        if (entry == null) {
            throw new ApplicationException("Entry with id " + entryId + " wasn't found!");
        }
        // Decompression happens in place on the object the DAO returned, and that same object is
        // returned.
        entry.decompress();
        return entry;
    }

    public void strigifyAndTruncatePayload(BlobStoreEntry blobStoreEntry) {
        blobStoreEntry.stringifyPayload();

        String stringifiedPayload = blobStoreEntry.getStringifiedPayload();
        // Integer division floors the size, so a 1,500,000-character string records 1 and anything
        // under 1,048,576 records 0. A null string has length 0, so it gets size 0 and is not
        // truncated.
        blobStoreEntry.setStringifiedPayloadSize(StringUtils.length(stringifiedPayload) / MEGABYTE_IN_BYTES);

        // Only strings strictly longer than the limit are cut, so exactly 1,048,576 characters
        // stays whole and the truncated flag is left as it was.
        if (StringUtils.length(stringifiedPayload) > MEGABYTE_IN_BYTES) {
            String truncatedPayload = IrtUtils.truncateWhenUTF8(stringifiedPayload, MEGABYTE_IN_BYTES);
            blobStoreEntry.setStringifiedPayload(truncatedPayload);
            blobStoreEntry.setTruncated(true);
        }
    }

    public BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String payloadId, String organizationId) {
        log.debug("#getBlobStoreEntryWithStringifiedPayload(String payloadId, String organizationId): {}, {}", payloadId, organizationId);
        boolean batchMode = false;
        Assert.notNull(payloadId, "Payload Id cannot be null");
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);
        if (payload == null)
            throw new ApplicationException(String.format("Cannot find payload with id %s", payloadId));
        // Attachments wrap a body and headers, so the decompressed bytes are parsed and only the
        // body, decoded as UTF-8, becomes the string. Every other entry type uses the entry's own
        // stringify.
        if (BlobStoreEntryType.DATA_STORE_ENTRY_ATTACHMENT.equals(payload.getEntryType())) {
            DataStoreEntryPayload dataStoreEntryPayload = DataStoreEntryParser.parseDataStoreEntryPayload(payload.getDecompressedPayload());
            String body = new String(dataStoreEntryPayload.getBody(), StandardCharsets.UTF_8);
            payload.setStringifiedPayload(body);
            payload.setMessageHeaders(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(dataStoreEntryPayload.getHeaders()));
        } else {
            payload.stringifyPayload();
        }
        // The raw payload is cleared after the string is built, so the returned entry carries only
        // the string form, plus headers for attachments.
        payload.clearPayload();
        return payload;
    }

    public BlobStoreService(final BlobStoreEntryDao blobStoreEntryDao) {
        this.blobStoreEntryDao = blobStoreEntryDao;
    }
}
