/*
 * Exposes tag management over REST under /api/tag: searching, creating, updating and deleting
 * tags, attaching and detaching them on tracked object groups, and importing them from CSV. Each
 * handler logs its input at debug level, takes the caller's organization id (plus the user name or
 * the user with roles where needed) from UserService, and delegates to TagService or
 * TagsImportService. The result or a fixed success message is wrapped in a ResponseDto. The
 * controller keeps no state beyond the three services passed to its constructor, and access per
 * endpoint is limited by the roles named in @Secured.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.tagging.TagService;
import com.garravan.irt.changetracking.tagging.TagsImportService;
import com.garravan.irt.changetracking.tagging.dto.TagsImportRequest;
import com.garravan.irt.changetracking.tagging.dto.TagsImportResponse;
import com.garravan.irt.common.dto.request.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.CreateTagRequest;
import com.garravan.irt.common.dto.request.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.TagSearchRequest;
import com.garravan.irt.common.dto.request.UpdateTagRequest;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE;

@RestController
@RequestMapping("/api/tag")
public class TagController {

    private static final Logger log = LoggerFactory.getLogger(TagController.class);
    /**
     * Handles every endpoint except CSV import; each call gets the organization id from
     * userService rather than from the request body.
     */
    private final TagService tagService;
    private final UserService userService;
    private final TagsImportService tagsImportService;

    @PostMapping(
        path = "/search",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    public ResponseDto selectTags(@RequestBody TagSearchRequest tagSearchRequest) {
        log.debug("POST /api/tag/search. Request body: {}", tagSearchRequest);

        // Search carries no @Secured roles, unlike the other endpoints. The organization id comes
        // from the current user and is passed next to the request body, together with a fixed
        // false flag.
        List<Tag> tags = tagService.selectTags(tagSearchRequest, userService.retrieveOrganizationId(), false);

        return ResponseDto.create().data(tags);
    }

    @PostMapping(
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTag(@RequestBody CreateTagRequest createTagRequest) {
        log.debug("POST /api/tag. Request body: {}", createTagRequest);
        // The user name comes before the organization id here, while updateTag below takes them in
        // the opposite order; keep each order when changing either call.
        tagService.createTag(createTagRequest, userService.retrieveCurrentUserName(), userService.retrieveOrganizationId(), false);

        return ResponseDto.create().message("Tag was successfully created");
    }

    @PutMapping(
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto updateTag(@RequestBody UpdateTagRequest updateTagRequest) {
        log.debug("PUT /api/tag. Request body: {}", updateTagRequest);
        tagService.updateTag(updateTagRequest, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());

        return ResponseDto.create().message("Tag was successfully updated");
    }

    /**
     * Deletion reads a JSON array of tag ids from the body of a DELETE request. Its role list
     * differs from the other write endpoints: it adds ROLE_IRTLandscapeManager and leaves out
     * ROLE_IRTOperator.
     */
    @DeleteMapping(
        produces = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTLandscapeManager"})
    public ResponseDto deleteTags(@RequestBody List<String> tagIds) {
        log.debug("DELETE /api/tag. Request body: {}", tagIds);
        // Unlike create and update, the service gets the current user with roles, not just the
        // name, followed by two fixed false flags.
        tagService.deleteTags(tagIds, userService.retrieveOrganizationId(), userService.retrieveCurrentUserWithRoles(), false, false);

        return ResponseDto.create().message("Tags were successfully deleted");
    }

    @PostMapping(
        path = "/attach",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto attachTagsToTrackedObjectGroups(@RequestBody AttachTagsToTrackedObjectGroupsRequest attachTagsToTrackedObjectGroupsRequest) {
        log.debug("POST /api/tag/attach. Request body: {}", attachTagsToTrackedObjectGroupsRequest);
        // Links are scoped to the caller's organization; both trailing flags are fixed to false
        // from this endpoint.
        tagService.attachTagsToTrackedObjectGroups(attachTagsToTrackedObjectGroupsRequest, userService.retrieveOrganizationId(), false, false);

        return ResponseDto.create().message("Links between tags and tracked objects were successfully created");
    }

    @DeleteMapping(
        path = "/detach",
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto detachTagsFromTrackedObjectGroups(@RequestBody DetachTagsFromTrackedObjectGroupsRequest detachTagsFromTrackedObjectGroupsRequest) {
        log.debug("DELETE /api/tag/detach. Request body: {}", detachTagsFromTrackedObjectGroupsRequest);
        tagService.detachTagsFromTrackedObjectGroups(detachTagsFromTrackedObjectGroupsRequest, userService.retrieveOrganizationId(), false, false);

        return ResponseDto.create().message("Links between tags and tracked objects were successfully deleted");
    }

    /**
     * Multipart endpoint. The csvPayload part and the first seven parameters are required, so
     * Spring rejects a request without them before the method runs. Sender and receiver column
     * arrays and the mapping-rules file are optional and arrive as null when absent. agentPlatform
     * is bound by enum constant name.
     */
    @PostMapping(
        path = "/import",
        consumes = MULTIPART_FORM_DATA_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTagsFromCsv(
            @RequestPart("csvPayload") MultipartFile csvPayload,
            @RequestParam(value = "previewMode") boolean previewMode,
            @RequestParam(value = "hasHeader") boolean hasHeader,
            @RequestParam(value = "overwriteLinks") boolean overwriteLinks,
            @RequestParam(value = "agentPlatform") Platform agentPlatform,
            @RequestParam(value = "agentSystemId") String agentSystemId,
            @RequestParam(value = "tagNameColumnNamesOrIndexes") String[] tagNameColumnNamesOrIndexes,
            @RequestParam(value = "integrationObjectNameColumnNamesOrIndexes") String[] integrationObjectNameColumnNamesOrIndexes,
            @RequestParam(value = "senderChannelNameColumnNamesOrIndexes", required = false) String[] senderChannelNameColumnNamesOrIndexes,
            @RequestParam(value = "receiverChannelNameColumnNamesOrIndexes", required = false) String[] receiverChannelNameColumnNamesOrIndexes,
            @RequestPart(value = "objectNameMappingRulesCsvPayload", required = false) MultipartFile objectNameMappingRulesCsvPayload
    ) throws IOException {
        // Only the parameters are logged; neither uploaded file's content appears in the log.
        log.debug("POST /api/tag/import. Params: previewMode={},hasHeader={},overwriteLinks={},agentPlatform={},agentSystemId={},tagNameColumnNamesOrIndexes={},integrationObjectNameColumnNamesOrIndexes={},senderChannelNameColumnNamesOrIndexes={},receiverChannelNameColumnNamesOrIndexes={}",
            previewMode, hasHeader, overwriteLinks, agentPlatform, agentSystemId, tagNameColumnNamesOrIndexes, integrationObjectNameColumnNamesOrIndexes,
            senderChannelNameColumnNamesOrIndexes, receiverChannelNameColumnNamesOrIndexes);

        // Both uploads are read fully into memory with getBytes, and an IOException from that read
        // propagates out of the method. The organization id and main CSV bytes go into the
        // builder's factory call, and the rest are set one by one. A missing mapping-rules part
        // becomes a null payload rather than an empty array.
        TagsImportResponse tagsImportResponse = tagsImportService.importTagsFromCsv(
            TagsImportRequest.builder(userService.retrieveOrganizationId(), csvPayload.getBytes())
                .previewMode(previewMode)
                .hasHeader(hasHeader)
                .overwriteLinks(overwriteLinks)
                .agentPlatform(agentPlatform)
                .agentSystemId(agentSystemId)
                .tagNameColumnNamesOrIndexes(tagNameColumnNamesOrIndexes)
                .integrationObjectNameColumnNamesOrIndexes(integrationObjectNameColumnNamesOrIndexes)
                .senderChannelNameColumnNamesOrIndexes(senderChannelNameColumnNamesOrIndexes)
                .receiverChannelNameColumnNamesOrIndexes(receiverChannelNameColumnNamesOrIndexes)
                .objectNameMappingRulesCsvPayload(objectNameMappingRulesCsvPayload != null ? objectNameMappingRulesCsvPayload.getBytes() : null)
                .build(),
            userService.retrieveCurrentUserName()
        );

        // The import result, which may be a preview depending on previewMode, is returned as the
        // response data.
        return ResponseDto.create().data(tagsImportResponse);
    }

    /**
     * Constructor injection; the fields are final and set once here.
     */
    public TagController(final TagService tagService, final UserService userService, final TagsImportService tagsImportService) {
        this.tagService = tagService;
        this.userService = userService;
        this.tagsImportService = tagsImportService;
    }
}
