/*
 * Manages an organization's anonymization variables, a map of string keys to string values: it
 * returns them as JSON, serves them as a downloadable CSV file, and adds or updates them from an
 * uploaded file or a JSON map. Reads and uploads are scoped by the organization id from
 * UserService, while the download is keyed only by the value held in a single-value temporary
 * token. When the stored file comes back empty, the download falls back to an example CSV bundled
 * on the classpath. The editable flag and both @Secured lists name the same four roles.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.SingleValueTemporaryToken;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.anonymization.AnonymizationVariablesService;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/anonymization-variables")
public class AnonymizationVariablesController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(AnonymizationVariablesController.class);
    
    private final AnonymizationVariablesService anonymizationVariablesService;
    private final UserService userService;
    private final Resource anonymizationVariablesExample;
    private final TemporaryTokenService temporaryTokenService;

    public AnonymizationVariablesController(AnonymizationVariablesService anonymizationVariablesService, UserService userService,
                                            @Value("classpath:AnonymizationVariablesExample.csv") Resource anonymizationVariablesExample,
                                            TemporaryTokenService temporaryTokenService) {
        this.anonymizationVariablesService = anonymizationVariablesService;
        this.userService = userService;
        this.anonymizationVariablesExample = anonymizationVariablesExample;
        this.temporaryTokenService = temporaryTokenService;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAnonymizationVariables() {
        log.debug("GET /api/anonymization-variables");
        // The editable flag grants exactly the four roles that @Secured allows on the two POST
        // handlers below, so the flag matches what an upload will accept.
        Map<String, String> anonymizationVariables = anonymizationVariablesService.getAnonymizationVariables(userService.retrieveOrganizationId(), false);
        return ResponseDto.create()
                .data(anonymizationVariables)
                .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTApplicationManager"));
    }

    @GetMapping(value = "/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getAnonymizationVariablesPayload(@PathVariable("tokenId") String tokenId,
                                                   HttpServletResponse httpServletResponse) throws Exception {
        // The token must pass validation as a SINGLE_VALUE_TOKEN; the cast relies on tokens of
        // that type being SingleValueTemporaryToken objects, and the stored value is the only
        // input to the file lookup, with no call to UserService.
        SingleValueTemporaryToken temporaryToken = (SingleValueTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId,
                TemporaryTokenType.SINGLE_VALUE_TOKEN);
        byte[] response = anonymizationVariablesService.getAnonymizationVariablesFile(temporaryToken.getValue(), false);
        String attachmentName = "AnonymizationVariable.csv";
        // ArrayUtils.isEmpty is true for both null and a zero-length array, so either case
        // switches to the example file and its own file name.
        if (ArrayUtils.isEmpty(response)) {
            attachmentName = "AnonymizationVariableExample.csv";
            InputStream inputStream = null;
            // closeQuietly in finally closes the stream even if reading fails, and does nothing
            // with the null left when getInputStream itself throws; the read error still
            // propagates.
            try {
                inputStream = anonymizationVariablesExample.getInputStream();
                response = IOUtils.toByteArray(inputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        // The header is set before the bytes are returned so the client saves the body as a file,
        // e.g. attachment; filename="AnonymizationVariableExample.csv" in the fallback case.
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s\"", attachmentName);
        httpServletResponse.setHeader(headerKey, headerValue);
        return response;
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto addOrUpdateAnonymizationVariables(@RequestPart("payload") MultipartFile payload) throws Exception {
        log.debug("POST /api/anonymization-variable");
        // The whole part named "payload" is read into memory; this overload takes the organization
        // id first and the raw bytes second.
        anonymizationVariablesService.uploadAnonymizationVariables(userService.retrieveOrganizationId(),
            payload.getBytes());
        return ResponseDto.create().message("Anonymization variables were successfully added/updated");
    }

    @PostMapping(value = "/from-table", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto updateAnonymizationVariablesFromTable(@RequestBody Map<String, String> anonymizationVariables) {
        log.debug("POST /api/anonymization-variables/from-table: {}", anonymizationVariables);
        // Same service method name as the file upload, but the map overload, which takes the map
        // first and the organization id second.
        anonymizationVariablesService.uploadAnonymizationVariables(anonymizationVariables, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Anonymization variables were successfully added/updated");
    }
}
