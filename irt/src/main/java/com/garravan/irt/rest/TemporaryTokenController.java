/*
 * Issues temporary tokens that stand in for ids in links. Each GET builds a token object from path
 * ids and, for all but the by-id endpoint, the caller's organization id, stores it with
 * saveTemporaryToken and returns the saved result as response data. A token is redeemed elsewhere,
 * for example by ScenarioMappingController.getMappingPayload, which validates a single-value token
 * and reads its value without consulting the session.
 */
package com.garravan.irt.rest;

import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.ObjectsComparisonTemporaryToken;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.token.SingleValueTemporaryToken;
import com.garravan.irt.rest.token.ValuesCollectionTemporaryToken;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/token")
public class TemporaryTokenController {

    private static final Logger log = LoggerFactory.getLogger(TemporaryTokenController.class);

    private final UserService userService;
    private final TemporaryTokenService temporaryTokenService;

    public TemporaryTokenController(
        final UserService userService,
        final TemporaryTokenService temporaryTokenService
    ) {
        this.userService = userService;
        this.temporaryTokenService = temporaryTokenService;
    }


    /**
     * The single value is the caller's organization id; no object id is involved.
     */
    @GetMapping(value = "/generate-token-by-organization-id", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByOrganizationId() {
        SingleValueTemporaryToken temporaryToken =
            new SingleValueTemporaryToken(userService.retrieveOrganizationId());

        // The service's save result, not the token object, is what the client receives.
        return ResponseDto.create()
            .data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    /**
     * Here the single value is the raw path id and the organization is not recorded, unlike the
     * other generators.
     */
    @GetMapping(value = "/generate-token-by-id/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByObjectId(@PathVariable("id") String objectId) {
        SingleValueTemporaryToken temporaryToken =
            new SingleValueTemporaryToken(objectId);

        return ResponseDto.create()
            .data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    @GetMapping(value = "/generate-token-by-organization-id-and-id/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByOrganizationIdAndObjectId(@PathVariable("id") String objectId) {
        // Stores organization and object id together, so the redeeming side gets both from one
        // token id.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken =
            new OrganizationIdAndObjectIdTemporaryToken(userService.retrieveOrganizationId(), objectId);

        return ResponseDto.create()
            .data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    @GetMapping(value = "/generate-token-for-objects-comparison/first-object/{firstObjectId}/second-object/{secondObjectId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkForObjectsComparison(
        @PathVariable("firstObjectId") String firstObjectId,
        @PathVariable("secondObjectId") String secondObjectId
    ) {
        // The two ids are kept in path order, first then second, alongside the organization id.
        ObjectsComparisonTemporaryToken temporaryToken =
            new ObjectsComparisonTemporaryToken(userService.retrieveOrganizationId(), firstObjectId, secondObjectId);

        return ResponseDto.create()
            .data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    @GetMapping(value = "/generate-token-by-ids-collection/{ids}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByIdsCollection(
        @PathVariable("ids") String ids
    ) {
        // The path segment is split on commas, so "a,b,c" yields [a, b, c]; String.split drops
        // trailing empty strings, so "a,b," gives [a, b], while "a,,b" keeps an empty middle
        // entry. The list from Arrays.asList is fixed-size.
        ValuesCollectionTemporaryToken temporaryToken =
            new ValuesCollectionTemporaryToken(userService.retrieveOrganizationId(), Arrays.asList(ids.split(",")));

        return ResponseDto.create()
            .data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }
}
