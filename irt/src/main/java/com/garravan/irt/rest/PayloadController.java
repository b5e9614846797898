/*
 * Handles GET requests for /api/payload/{payloadId} and returns a JSON envelope whose "data" entry
 * is the blob store entry for that id. It first gets an organization id from the user facade, then
 * passes it with the payload id to the blob store facade, so each lookup carries both values. Both
 * facades come in through the constructor.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.facade.BlobStoreEntryServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.rest.dto.ResponseDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/payload")
public class PayloadController {

    private static final Logger log = LoggerFactory.getLogger(PayloadController.class);

    private final UserServiceFacade userServiceFacade;
    private final BlobStoreEntryServiceFacade blobStoreEntryServiceFacade;

    @GetMapping(value = "/{payloadId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getObjectPayload(@PathVariable("payloadId") String payloadId) {
        log.debug("GET /api/payload/{}", payloadId);
        // Fetched with no request input and needed before the entry lookup, which takes it as its
        // second argument.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        BlobStoreEntry payload = blobStoreEntryServiceFacade.getBlobStoreEntryWithStringifiedPayload(payloadId, organizationId);
        // Only the "data" key is set; a null entry still yields a "data" key with a null value,
        // since HashMap allows null values.
        return ResponseDto.create().data(payload);
    }

    /**
     * This is the only constructor, so Spring injects both facades through it.
     */
    public PayloadController(
        final UserServiceFacade userServiceFacade,
        final BlobStoreEntryServiceFacade blobStoreEntryServiceFacade
    ) {
        this.userServiceFacade = userServiceFacade;
        this.blobStoreEntryServiceFacade = blobStoreEntryServiceFacade;
    }
}
