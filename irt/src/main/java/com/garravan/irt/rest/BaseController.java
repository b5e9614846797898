/*
 * Gives subclasses a helper that rewrites a stored payload into an encoded preview in place:
 * message properties are encoded first, then the payload is decompressed, its type is identified
 * from the bytes, and XML or JSON content is encoded and written back with setPayload.
 */
package com.garravan.irt.rest;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.util.encoding.PayloadEncoder;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseController {
    private static final Logger log = LoggerFactory.getLogger(BaseController.class);

    protected void encodePayload(
        BlobStoreEntry payloadEntry,
        List<? extends AbstractMessageProperty> messageProperties
    ) throws IOException {
        //encode message properties first
        PayloadEncoder.encodeMessageProperties(messageProperties);
        //decompress and detect payload type
        try {
            // A decompression failure is only logged; the method still reads
            // getDecompressedPayload and carries on.
            payloadEntry.decompress();
        } catch (IOException e) {
            log.error("Cannot decompress payload: ", e);
        }
        byte[] decompressedPayload = payloadEntry.getDecompressedPayload();
        FileType fileType = DocumentHelper.identifyFileType(decompressedPayload);
        if (FileType.XML.equals(fileType)) {
            byte[] encodedPayload = PayloadEncoder.encodeXml(decompressedPayload);
            payloadEntry.setPayload(encodedPayload);
        } else if (FileType.JSON.equals(fileType)) {
            byte[] encodedPayload = PayloadEncoder.encodeJson(decompressedPayload);
            payloadEntry.setPayload(encodedPayload);
        } else {
            // Any other result, including an unidentified type, aborts with an
            // ApplicationException naming the type, without calling setPayload, although the
            // message properties are already encoded by then.
            throw new ApplicationException(
                String.format("Requested message contains sensitive data. Encoded preview is not available for documents of type %s", fileType)
            );
        }
    }
}
