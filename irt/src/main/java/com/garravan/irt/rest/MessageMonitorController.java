/*
 * Serves the REST endpoints for message monitor filters: listing, reading, creating, updating and
 * deleting them, building a filtering condition from a request, and reading processing logs,
 * runtime artifacts, roles and attachment data. Each handler that needs it gets the caller's
 * organization id, and the current user with roles where access depends on the caller, from
 * UserService, then hands them to MessageMonitorFilterService, which does the work. The controller
 * keeps no state beyond the two injected services, so handlers are independent of each other and
 * of call order. Every response is wrapped in ResponseDto except the attachment download, which
 * returns raw bytes and sets its own headers.
 */
package com.garravan.irt.rest;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.irt.common.dto.request.DownloadAttachmentRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.dto.response.GetAttachmentsMetadataAndLinksResponse;
import com.garravan.irt.common.dto.response.GetMessageMonitorFilterResponse;
import com.garravan.irt.common.dto.response.GetMessageProcessingLogsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.MessageMonitorFilterService;
import com.garravan.irt.service.UserService;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_UTF8_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@RestController
@RequestMapping("/api/message-monitor")
public class MessageMonitorController extends BaseController {

    /**
     * Used only for debug lines that echo each request's path, query values and body.
     */
    private static final Logger log = LoggerFactory.getLogger(MessageMonitorController.class);

    /**
     * Supplies the organization id and the current user that scope every call to the filter
     * service.
     */
    private final UserService userService;
    private final MessageMonitorFilterService messageMonitorFilterService;

    /**
     * Lists one agent's filters within the caller's organization and user. The editable flag comes
     * from granted authorities, not from the user's role list, and is true for admins and
     * configurators, the same roles named on the create, update and delete endpoints; it only
     * marks the response and does not change which filters are returned.
     */
    @GetMapping(produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageMonitorFilters(@RequestParam("agentId") final String agentId) {
        log.debug("GET /api/message-monitor?agentId={}", agentId);
        List<MessageMonitorFilter> messageMonitorFilters = messageMonitorFilterService.getMessageMonitorFiltersByAgentId(
            agentId,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserWithRoles()
        );

        return ResponseDto.create().data(messageMonitorFilters).editable(
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
        );
    }

    @GetMapping(path = "/{id}", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageMonitorFilterById(@PathVariable("id") final String id) {
        log.debug("GET /api/message-monitor/{}", id);
        // The user is fetched once and reused, both for the service lookup and for the payload
        // check below.
        User user = userService.retrieveCurrentUserWithRoles();
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.getMessageMonitorFilterById(
            id,
            userService.retrieveOrganizationId(),
            user
        );

        // Payloads are visible to an admin, or to a user whose filter roles contain the role this
        // filter names as its full-access role. For example, a user holding only that filter's
        // full-access role gets true; a user with neither gets false. The same rule, inverted,
        // gates downloadAttachment.
        boolean canSeePayloads = user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())
            || user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole());

        GetMessageMonitorFilterResponse getMessageMonitorFilterResponse = new GetMessageMonitorFilterResponse(messageMonitorFilter, canSeePayloads);

        return ResponseDto.create().data(getMessageMonitorFilterResponse);
    }

    @GetMapping(path = "/{systemId}/{name}", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageMonitorFilterBySystemIdAndName(
        @PathVariable("systemId") final String systemId,
        @PathVariable("name") final String name
    ) {
        // Finds a filter by system id and name rather than by id, then applies the same payload
        // rule as the id lookup.
        log.debug("GET /api/message-monitor/{}/{}", systemId, name);
        User user = userService.retrieveCurrentUserWithRoles();
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.getMessageMonitorFilterBySystemIdAndName(
            systemId,
            name,
            userService.retrieveOrganizationId(),
            user
        );

        boolean canSeePayloads = user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())
            || user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole());

        GetMessageMonitorFilterResponse getMessageMonitorFilterResponse = new GetMessageMonitorFilterResponse(messageMonitorFilter, canSeePayloads);

        return ResponseDto.create().data(getMessageMonitorFilterResponse);
    }

    /**
     * Only builds and returns the condition string from the request; nothing is stored, no role is
     * declared, and no organization or user is passed.
     */
    @PostMapping(path = "/build-filtering-condition", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto buildFilteringCondition(@RequestBody final MessageMonitorFilterRequest messageMonitorFilterRequest) {
        log.debug("POST /api/message-monitor/build-filtering-condition. Request body: {}", messageMonitorFilterRequest);
        String filteringCondition = messageMonitorFilterService.buildFilteringCondition(messageMonitorFilterRequest);

        return ResponseDto.create().data(filteringCondition);
    }

    @PostMapping(consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto createMessageMonitorFilter(@RequestBody final MessageMonitorFilterRequest createMessageMonitorFilterRequest) {
        log.debug("POST /api/message-monitor. Request body: {}", createMessageMonitorFilterRequest);
        messageMonitorFilterService.createMessageMonitorFilter(
            createMessageMonitorFilterRequest,
            userService.retrieveOrganizationId()
        );

        return ResponseDto.create().message("Message Monitor Filter was successfully created");
    }

    /**
     * The id in the path selects the filter; the request body carries the new values, applied
     * within the caller's organization.
     */
    @PutMapping(path = "/{id}", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto updateMessageMonitorFilter(
        @PathVariable("id") final String id,
        @RequestBody final MessageMonitorFilterRequest updateMessageMonitorFilterRequest
    ) {
        log.debug("PUT /api/message-monitor/{}. Request body: {}", id, updateMessageMonitorFilterRequest);
        messageMonitorFilterService.updateMessageMonitorFilter(
            id,
            updateMessageMonitorFilterRequest,
            userService.retrieveOrganizationId()
        );

        return ResponseDto.create().message("Message Monitor Filter was successfully updated");
    }

    /**
     * Deletes by id within the caller's organization and returns only a confirmation message.
     */
    @DeleteMapping(path = "/{id}", produces = APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto deleteMessageMonitorFilter(@PathVariable("id") final String id) {
        log.debug("DELETE /api/message-monitor/{}", id);
        messageMonitorFilterService.deleteMessageMonitorFilter(
            id,
            userService.retrieveOrganizationId()
        );

        return ResponseDto.create().message("Message Monitor Filter was successfully deleted");
    }

    @PostMapping(path = "/message-processing-logs", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getMessageProcessingLogs(@RequestBody final GetMessageProcessingLogsRequest getMessageProcessingLogsRequest) {
        log.debug("POST /api/message-monitor/message-processing-logs. Request body: {}", getMessageProcessingLogsRequest);
        // The last argument is fixed to false for every call from this endpoint; the request body,
        // organization and user are passed unchanged.
        GetMessageProcessingLogsResponse getMessageProcessingLogsResponse = messageMonitorFilterService.getMessageProcessingLogs(
            getMessageProcessingLogsRequest,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserWithRoles(),
            false
        );

        return ResponseDto.create().data(getMessageProcessingLogsResponse);
    }

    @GetMapping(path = "/runtime-artifacts", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getRuntimeArtifacts(@RequestParam("agentId") final String agentId) {
        log.debug("GET /api/message-monitor/runtime-artifacts?agentId={}", agentId);
        // Returns the runtime artifacts of the given agent within the caller's organization, with
        // no user-based check here.
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> runtimeArtifacts = messageMonitorFilterService.getRuntimeArtifacts(
            agentId,
            userService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(runtimeArtifacts);
    }

    @GetMapping(path = "/roles", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getAllMessageMonitorFilterRoles() {
        log.debug("GET /api/message-monitor/roles");
        // Returns every filter role known for the caller's organization as plain strings.
        List<String> messageMonitorFilterRoles = messageMonitorFilterService.getAllMessageMonitorFilterRoles(
            userService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(messageMonitorFilterRoles);
    }

    @GetMapping(path = "/{id}/attachments-metadata-and-links/{messageGuid}", produces = APPLICATION_JSON_UTF8_VALUE)
    public ResponseDto getAttachmentsMetadataAndLinks(
        @PathVariable("id") final String id,
        @PathVariable("messageGuid") final String messageGuid
    ) {
        log.debug("GET /api/message-monitor/{}/attachments-metadata-and-links/{}", id, messageGuid);
        // Looks up attachment metadata for one message under the filter given by id, passing the
        // current user along with the organization.
        GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinksResponse = messageMonitorFilterService.getAttachmentsMetadataAndLinks(
            id,
            messageGuid,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserWithRoles()
        );

        return ResponseDto.create().data(getAttachmentsMetadataAndLinksResponse);
    }

    /**
     * Downloads one attachment in a fixed order: metadata lookup, confidentiality check, access
     * check, byte fetch, then headers. Either check failing throws ApplicationException before any
     * bytes are read.
     */
    @PostMapping(path = "/{id}/attachments/download", produces = APPLICATION_OCTET_STREAM_VALUE)
    public byte[] downloadAttachment(
        @PathVariable("id") final String id,
        @RequestBody final DownloadAttachmentRequest downloadAttachmentRequest,
        final HttpServletResponse httpServletResponse
    ) {
        log.debug("#GET /api/message-monitor/{}/attachments/download. Request body: {}", id, downloadAttachmentRequest);
        String organizationId = userService.retrieveOrganizationId();
        User user = userService.retrieveCurrentUserWithRoles();
        // Fetched first so the correlation id can be checked; the message guid comes from the
        // request body, not the path.
        GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinksResponse = messageMonitorFilterService.getAttachmentsMetadataAndLinks(
            id,
            downloadAttachmentRequest.getMessageGuid(),
            organizationId,
            user
        );
        // Messages whose correlation id starts with IRT_conf are refused for every user, admins
        // included, before the filter is even loaded.
        if (getAttachmentsMetadataAndLinksResponse.getCorrelationId().startsWith("IRT_conf")) {
            throw new ApplicationException(String.format("Message related to correlationId %s has confidential data", getAttachmentsMetadataAndLinksResponse.getCorrelationId()));
        }
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterService.getMessageMonitorFilterById(id, organizationId, user);
        // isEndUser is true only when the user is neither an admin nor a holder of the filter's
        // full-access role, the exact inverse of canSeePayloads in the read endpoints.
        boolean isEndUser = !user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())
            && !user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole());

        if (isEndUser) {
            throw new ApplicationException(String.format("User %s is not allowed to download attachments of this Message Monitor Filter", user.getName()));
        }

        // Bytes are fetched only after both checks pass, using the agent id stored on the filter
        // rather than any value from the request.
        byte[] attachment = messageMonitorFilterService.getAttachment(
            downloadAttachmentRequest,
            messageMonitorFilter.getAgentId(),
            organizationId
        );

        // Headers are set on the servlet response before returning, so they are already in place
        // when the returned bytes are written as the body. A data store entry named entry1 is
        // always offered as entry1.zip with an octet-stream type.
        if (downloadAttachmentRequest.getPayloadType().equals(AdditionalPayloadType.DATA_STORE_ENTRY)) {
            httpServletResponse.addHeader("content-type", MediaType.APPLICATION_OCTET_STREAM_VALUE);
            httpServletResponse.setHeader(
                HttpHeaders.CONTENT_DISPOSITION,
                String.format("attachment; filename=\"%s.zip\"", downloadAttachmentRequest.getAttachmentName())
            );
        } else {
            // Every other payload type is sent as UTF-8 plain text, whatever the detected file
            // type.
            httpServletResponse.addHeader("content-type", "text/plain;charset=UTF-8");
            // A name without a dot gets an extension from content detection, so report becomes
            // report plus the extension mapped from the detected type; a name such as report.xml
            // is used unchanged.
            if (!downloadAttachmentRequest.getAttachmentName().contains(".")) {
                FileType fileType = DocumentHelper.identifyFileType(attachment);

                httpServletResponse.setHeader(
                    HttpHeaders.CONTENT_DISPOSITION,
                    String.format(
                        "attachment; filename=\"%s.%s\"",
                        downloadAttachmentRequest.getAttachmentName(),
                        DocumentHelper.getExtensionByFileType(fileType)
                    )
                );

            } else {
                httpServletResponse.setHeader(
                    HttpHeaders.CONTENT_DISPOSITION,
                    String.format("attachment; filename=\"%s\"", downloadAttachmentRequest.getAttachmentName())
                );
            }
        }

        return attachment;
    }

    /**
     * Both services arrive through constructor injection and are stored in final fields.
     */
    public MessageMonitorController(
        final UserService userService,
        final MessageMonitorFilterService messageMonitorFilterService
    ) {
        this.userService = userService;
        this.messageMonitorFilterService = messageMonitorFilterService;
    }
}
