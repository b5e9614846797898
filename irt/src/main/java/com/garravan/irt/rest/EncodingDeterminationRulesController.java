/*
 * Exposes the caller's organization's encoding determination rules through three endpoints: a JSON
 * read that reports only whether the caller may edit, a multipart upload and a file download.
 * Upload and download both resolve the organization id through UserService before calling
 * EncodingDeterminationService, so every call that touches the rules is keyed by that id. Only the
 * upload carries a role annotation.
 */
package com.garravan.irt.rest;

import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static com.garravan.irt.rest.dto.ResponseDto.create;

@RestController
@RequestMapping("/api/encoding-determination-rules")
public class EncodingDeterminationRulesController {

    private static final Logger log = LoggerFactory.getLogger(EncodingDeterminationRulesController.class);

    private final EncodingDeterminationService encodingDeterminationService;
    private final UserService userService;

    @GetMapping(
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getEncodingDeterminationRules() {
        log.debug("GET /api/encoding-determination-rules");
        // No data is attached. The response carries only the editable flag, which is true when any
        // one of the four role checks passes, so a caller with none of them gets false rather than
        // an error.
        return create()
            .editable(
                isAuthorityGranted("ROLE_IRTAdmin") ||
                    isAuthorityGranted("ROLE_IRTOperator") ||
                    isAuthorityGranted("ROLE_IRTManager") ||
                    isAuthorityGranted("ROLE_IRTApplicationManager")
            );
    }

    /**
     * The multipart part must be named payload, and Spring rejects a request without that part
     * before this body runs. The four roles are the same ones that make the GET report editable.
     */
    @PostMapping(
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto uploadEncodingDeterminationRules(@RequestPart("payload") MultipartFile payload) throws Exception {
        log.debug("POST /api/encoding-determination-rules");
        String organizationId = userService.retrieveOrganizationId();
        // getBytes reads the whole upload into memory and may throw IOException, which the throws
        // clause lets propagate.
        encodingDeterminationService.uploadEncodingDeterminationRules(payload.getBytes(), organizationId);
        return create()
            .message("Encoding determination rules were successfully uploaded");
    }

    @GetMapping(
        path = "/download",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    public byte[] downloadEncodingDeterminationRules(HttpServletResponse httpServletResponse) {
        String organizationId = userService.retrieveOrganizationId();
        byte[] encodingDeterminationRulesPayload = encodingDeterminationService.getEncodingDeterminationRulesPayload(organizationId);
        // Headers are set on the servlet response before the bytes are returned, because the body
        // is written after this method ends. Content-Disposition makes a browser save the body as
        // encoding-determination-rules.json.
        httpServletResponse.addHeader("content-type", MediaType.APPLICATION_JSON_VALUE);
        httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"encoding-determination-rules.json\"");
        return encodingDeterminationRulesPayload;
    }

    /**
     * Spring injects both services through this single constructor.
     */
    public EncodingDeterminationRulesController(EncodingDeterminationService encodingDeterminationService, UserService userService) {
        this.encodingDeterminationService = encodingDeterminationService;
        this.userService = userService;
    }
}
