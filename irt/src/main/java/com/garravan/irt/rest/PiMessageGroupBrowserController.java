/*
 * Looks up message groups for one integration object within a date range and returns them, with a
 * count of already processed messages, as the data of a ResponseDto. The controller adds only the
 * organization of the current user; every other argument comes straight from the request body.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.response.LookupMessageGroupsResponse;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.LookupPiMessageGroupsRequest;
import com.garravan.irt.service.polling.pi.PiMessageRootMessagesFinder;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/pi-message-group")
public class PiMessageGroupBrowserController {

    private final UserServiceFacade userServiceFacade;

    private final PiMessageRootMessagesFinder piMessageRootMessagesFinder;

    @PostMapping(value = "/lookup", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto lookupMessageGroups(@RequestBody LookupPiMessageGroupsRequest request) {
        log.info("/POST /api/pi-message-group/lookup, request body: {}", request);

        // Arguments follow the finder's order: object id, organization, start and end of the date
        // range, then the cap on root messages; this controller neither validates nor defaults the
        // range or the cap.
        LookupMessageGroupsResponse lookupMessageGroupsResponse = piMessageRootMessagesFinder.lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount(
            request.getIntegrationObjectId(),
            userServiceFacade.retrieveOrganizationId(),
            request.getDateFrom(),
            request.getDateTo(),
            request.getMaxRootMessagesToFetch()
        );

        return ResponseDto.create().data(lookupMessageGroupsResponse);
    }

    public PiMessageGroupBrowserController(final UserServiceFacade userServiceFacade, final PiMessageRootMessagesFinder piMessageRootMessagesFinder) {
        this.userServiceFacade = userServiceFacade;
        this.piMessageRootMessagesFinder = piMessageRootMessagesFinder;
    }
}
