/*
 * Streams a stored payload to the caller by id. The id is tried, in order, as a blob entry, a
 * message, a test run result and a tracked object, each looked up within the caller's
 * organization, and the first match whose payload reference resolves supplies the blob. The blob
 * is decompressed, confidential message payloads may be encoded, and the bytes go out as a UTF-8
 * text attachment. Not-found, empty-payload and lookup failures all end with a short text written
 * to the body instead of an error status.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.ProTrackedObjectsService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static java.lang.String.format;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@RestController
@RequestMapping("/api/download")
public class DownloadController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(DownloadController.class);

    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final MessageMapper messageMapper;
    private final TestRunResultMapper testRunResultMapper;
    private final ProTrackedObjectsService proTrackedObjectsService;
    private final UserService userService;

    @GetMapping(
        value = "/{id}",
        produces = APPLICATION_OCTET_STREAM_VALUE
    )
    public void download(
        @PathVariable(value = "id") String id,
        @RequestParam(value = "downloadEncodedPayload", required = false) boolean downloadEncodedPayload,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("GET /api/download/{}", id);
        byte[] payload;
        try {
            String organizationId = userService.retrieveOrganizationId();
            // Each later lookup runs only while nothing has been found yet, so this order decides
            // which record wins if the same id exists in several places.
            BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(id, organizationId);
            if (blobStoreEntry == null) {
                Message message = messageMapper.selectByIdAndOrganizationId(id, organizationId);
                // A message with no payload id, or one whose payload entry is missing, leaves the
                // entry null, so the search moves on to test run results.
                if (message != null && message.getPayloadId() != null) {
                    blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(message.getPayloadId(), organizationId);
                }
            }
            if (blobStoreEntry == null) {
                TestRunResult testRunResult = testRunResultMapper.getByIdAndOrganizationId(id, organizationId);
                if (testRunResult != null && testRunResult.getPayloadId() != null) {
                    blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(testRunResult.getPayloadId(), organizationId);
                }
            }
            if (blobStoreEntry == null) {
                TrackedObject trackedObject = proTrackedObjectsService.getObjectByIdAndOrganizationId(id, organizationId, false);
                if (trackedObject != null && trackedObject.getPayloadId() != null) {
                    blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId);
                }
            }
            if (blobStoreEntry != null) {
                // decompress is called for its effect on the entry, since its result is not used.
                // It runs for every found entry, before the payload is checked.
                blobStoreEntry.decompress();
            }
            if (blobStoreEntry != null && blobStoreEntry.getPayload() != null) {
                if (BlobStoreEntryType.MESSAGE_PAYLOAD.equals(blobStoreEntry.getEntryType())) {
                    // Only message payloads flagged as confidential are encoded. A holder of
                    // ROLE_IRTSensitivePayloadViewer gets raw bytes when downloadEncodedPayload is
                    // false and encoded bytes when it is true. Anyone without the role always gets
                    // the encoded form.
                    boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
                    boolean encodePayload = blobStoreEntry.getDeserializedAdditionalData().isHasConfidentialData() &&
                        (!irtSensitivePayloadViewer || downloadEncodedPayload);

                    if (encodePayload) {
                        encodePayload(blobStoreEntry, null);
                    }
                }
                payload = blobStoreEntry.getPayload();
                String contentDisposition = format(
                    "attachment; filename=\"%s\"",
                    blobStoreEntry.getNameWithExtension("txt")
                );
                // Every successful download is labelled UTF-8 plain text, whatever kind of entry
                // was found.
                String contentType = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8";
                httpServletResponse.addHeader(HttpHeaders.CONTENT_TYPE, contentType);
                httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
            } else {
                // Both fallback texts are sent without the attachment headers, so the client
                // receives the message as an ordinary body rather than a named file.
                payload = blobStoreEntry != null ?
                    "Payload is empty".getBytes(StandardCharsets.UTF_8) :
                    "Document wasn't found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            // Any failure during lookup, decompression or encoding is logged with its stack trace.
            // Its short class name and message become the body, so the request still completes
            // normally.
            log.error("Cannot download payload with by id {}: ", id, ex);
            payload = ExceptionUtils.getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        // This write sits outside the try block, so an IOException while writing is not caught
        // here and leaves through the method's throws clause.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Spring injects all five collaborators through this constructor.
     */
    public DownloadController(final BlobStoreEntryMapper blobStoreEntryMapper,
                              final MessageMapper messageMapper,
                              final TestRunResultMapper testRunResultMapper,
                              final ProTrackedObjectsService proTrackedObjectsService,
                              final UserService userService) {
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.messageMapper = messageMapper;
        this.testRunResultMapper = testRunResultMapper;
        this.proTrackedObjectsService = proTrackedObjectsService;
        this.userService = userService;
    }
}
