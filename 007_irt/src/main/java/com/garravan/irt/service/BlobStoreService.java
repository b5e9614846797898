/*
 * Loads a blob store entry by id within an organization and returns it with its payload turned
 * into a string. Data store entry attachments are parsed, and their body is decoded as UTF-8 and
 * their headers mapped to message headers. Any other type is stringified by the entry itself, and
 * in both cases the raw payload is then cleared.
 */
package com.garravan.irt.service;

import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.response_parser.DataStoreEntryParser;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.BlobStoreEntryServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class BlobStoreService implements BlobStoreEntryServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(BlobStoreService.class);

    private final BlobStoreEntryDao blobStoreEntryDao;

    @Override
    public BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String payloadId, String organizationId) {
        log.debug("#getBlobStoreEntryWithStringifiedPayload(String payloadId, String organizationId): {}, {}", payloadId, organizationId);
        // The entry is read with batch mode off.
        boolean batchMode = false;
        // A null id fails fast with IllegalArgumentException, while an unknown id throws
        // ApplicationException after the lookup.
        Assert.notNull(payloadId, "Payload Id cannot be null");
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", payloadId));
        }
        // Attachments hold a data store entry structure rather than plain content, so the
        // decompressed bytes are parsed first to split the body from the headers.
        if (BlobStoreEntryType.DATA_STORE_ENTRY_ATTACHMENT.equals(payload.getEntryType())) {
            DataStoreEntryPayload dataStoreEntryPayload = DataStoreEntryParser.parseDataStoreEntryPayload(payload.getDecompressedPayload());
            String body = new String(dataStoreEntryPayload.getBody(), StandardCharsets.UTF_8);
            payload.setStringifiedPayload(body);
            payload.setMessageHeaders(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(dataStoreEntryPayload.getHeaders()));
        } else {
            payload.stringifyPayload();
        }
        // Clearing happens after either branch, so callers receive only the string form and not
        // the raw bytes.
        payload.clearPayload();
        return payload;
    }

    public BlobStoreService(final BlobStoreEntryDao blobStoreEntryDao) {
        this.blobStoreEntryDao = blobStoreEntryDao;
    }
}
