/*
 * Exposes tag management for an organization: listing, creating, updating and deleting tags,
 * linking them to or unlinking them from tracked object groups, and bulk import from CSV. Each
 * endpoint pulls the organization id, and where needed the current user name or user with roles,
 * from UserService and forwards the request to TagService or TagsImportService. Role lists differ:
 * create, update, attach, detach and import allow Admin, Operator and Manager, while delete allows
 * Admin, Manager and LandscapeManager, so an Operator can create tags but not delete them.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.tagging.TagService;
import com.garravan.irt.changetracking.tagging.TagsImportService;
import com.garravan.irt.changetracking.tagging.dto.TagsImportRequest;
import com.garravan.irt.changetracking.tagging.dto.TagsImportResponse;
import com.garravan.irt.common.dto.request.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.CreateTagRequest;
import com.garravan.irt.common.dto.request.DetachTagsFromTrackedObjectGroupsRequest;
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
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/tag")
public class TagController {

    private static final Logger log = LoggerFactory.getLogger(TagController.class);

    private final TagService tagService;
    private final UserService userService;
    private final TagsImportService tagsImportService;

    /**
     * Constructor injection; all three dependencies are final and set once.
     */
    public TagController(
        final TagService tagService,
        final UserService userService,
        final TagsImportService tagsImportService
    ) {
        this.tagService = tagService;
        this.userService = userService;
        this.tagsImportService = tagsImportService;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectTags(
        @RequestParam(name = "excludeTechnicalTags", required = false) boolean excludeTechnicalTags
    ) {
        log.debug("GET /api/tag");

        // The organization id passed alongside the flag limits the lookup to the caller's
        // organization.
        List<Tag> tags = tagService.selectTags(excludeTechnicalTags, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(tags);
    }

    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTag(@RequestBody CreateTagRequest createTagRequest) {
        log.debug("POST /api/tag. Request body: {}", createTagRequest);
        // Argument order here is user name then organization id, while updateTag passes
        // organization id then user name; keep each call aligned with its service signature when
        // editing.
        tagService.createTag(createTagRequest, userService.retrieveCurrentUserName(), userService.retrieveOrganizationId(), false);
        return ResponseDto.create()
            .message("Tag was successfully created");
    }

    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto updateTag(@RequestBody UpdateTagRequest updateTagRequest) {
        log.debug("PUT /api/tag. Request body: {}", updateTagRequest);
        tagService.updateTag(updateTagRequest, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());
        return ResponseDto.create()
            .message("Tag was successfully updated");
    }

    /**
     * Tag ids arrive as a JSON array in the body of a DELETE request, so clients must send a body
     * with this method.
     */
    @DeleteMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTLandscapeManager"})
    public ResponseDto deleteTags(@RequestBody List<String> tagIds) {
        log.debug("DELETE /api/tag. Request body: {}", tagIds);
        // Passes the full user with roles rather than just the name, unlike create and update.
        tagService.deleteTags(tagIds, userService.retrieveOrganizationId(), userService.retrieveCurrentUserWithRoles(), false, false);
        return ResponseDto.create()
            .message("Tags were successfully deleted");
    }

    /**
     * Attach and detach both carry their tag and group ids in the request body and both pass the
     * same two false flags after the organization id.
     */
    @PostMapping(path = "/attach", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto attachTagsToTrackedObjectGroups(@RequestBody AttachTagsToTrackedObjectGroupsRequest attachTagsToTrackedObjectGroupsRequest) {
        log.debug("POST /api/tag/attach. Request body: {}", attachTagsToTrackedObjectGroupsRequest);
        tagService.attachTagsToTrackedObjectGroups(attachTagsToTrackedObjectGroupsRequest, userService.retrieveOrganizationId(), false, false);
        return ResponseDto.create()
            .message("Links between tags and tracked objects were successfully created");
    }

    @DeleteMapping(path = "/detach", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto detachTagsFromTrackedObjectGroups(@RequestBody DetachTagsFromTrackedObjectGroupsRequest detachTagsFromTrackedObjectGroupsRequest) {
        log.debug("DELETE /api/tag/detach. Request body: {}", detachTagsFromTrackedObjectGroupsRequest);
        tagService.detachTagsFromTrackedObjectGroups(detachTagsFromTrackedObjectGroupsRequest, userService.retrieveOrganizationId(), false, false);
        return ResponseDto.create()
            .message("Links between tags and tracked objects were successfully deleted");
    }

    /**
     * The CSV file and an optional second CSV of object-name mapping rules come as multipart
     * parts, the rest as request parameters. The four column parameters are string arrays that can
     * be sent as repeated parameters; sender and receiver columns may be omitted, leaving them
     * null. agentPlatform binds from the enum constant name, so an unknown value fails binding
     * before the method runs.
     */
    @PostMapping(path = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTagsFromCsv(
        @RequestPart("csvPayload") MultipartFile csvPayload,
        @RequestParam("previewMode") boolean previewMode,
        @RequestParam("hasHeader") boolean hasHeader,
        @RequestParam("overwriteLinks") boolean overwriteLinks,
        @RequestParam("agentPlatform") Platform agentPlatform,
        @RequestParam("agentSystemId") String agentSystemId,
        @RequestParam("tagNameColumnNamesOrIndexes") String[] tagNameColumnNamesOrIndexes,
        @RequestParam("integrationObjectNameColumnNamesOrIndexes") String[] integrationObjectNameColumnNamesOrIndexes,
        @RequestParam(value = "senderChannelNameColumnNamesOrIndexes", required = false) String[] senderChannelNameColumnNamesOrIndexes,
        @RequestParam(value = "receiverChannelNameColumnNamesOrIndexes", required = false) String[] receiverChannelNameColumnNamesOrIndexes,
        @RequestPart(value = "objectNameMappingRulesCsvPayload", required = false) MultipartFile objectNameMappingRulesCsvPayload
    ) throws IOException {
        // This log line records every parameter but leaves out the two uploaded files.
        log.debug(
            "POST /api/tag/import. Params: previewMode={},hasHeader={},overwriteLinks={},agentPlatform={},agentSystemId={},tagNameColumnNamesOrIndexes={},integrationObjectNameColumnNamesOrIndexes={},senderChannelNameColumnNamesOrIndexes={},receiverChannelNameColumnNamesOrIndexes={}",
            previewMode,
            hasHeader,
            overwriteLinks,
            agentPlatform,
            agentSystemId,
            tagNameColumnNamesOrIndexes,
            integrationObjectNameColumnNamesOrIndexes,
            senderChannelNameColumnNamesOrIndexes,
            receiverChannelNameColumnNamesOrIndexes
        );

        // The builder's two arguments, organization id and CSV bytes, are the fixed inputs, and
        // every other field is set by a chained call. The optional rules file is read to bytes
        // only when present; otherwise null is stored. getBytes on either part can throw
        // IOException, which the method declares.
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

        // The response shape is the same whether previewMode is true or false; the flag only
        // travels inside the request to the service.
        return ResponseDto.create()
            .data(tagsImportResponse);
    }
}
