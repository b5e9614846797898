/*
 * Lists, registers and deletes OAuth clients for the caller's organization. The list carries no
 * role annotation, while registering and deleting need IRTAdmin or IRTOAuthClientsManager. Each
 * handler resolves the caller through UserService and passes organization-scoped values to
 * IrtOauthClientService.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.IrtOauthClientService;
import com.garravan.irt.service.UserService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.rest.dto.ResponseDto.create;

@RestController
@RequestMapping("/api/irt-oauth-client")
public class IrtOauthClientController {

    private static final Logger log = LoggerFactory.getLogger(IrtOauthClientController.class);

    private final IrtOauthClientService irtOauthClientService;
    private final UserService userService;

    @GetMapping(
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOauthClients() {
        log.debug("GET /api/irt-oauth-client");
        // Only clients for the caller's organization id are requested.
        List<IrtOauthClient> irtOauthClients = irtOauthClientService.getIrtOauthClients(userService.retrieveOrganizationId());
        return create()
            .data(irtOauthClients);
    }

    /**
     * Both write endpoints share the same two roles, so a caller able to register a client can
     * also delete one.
     */
    @PostMapping(
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8",
        consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOAuthClientsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto registerOauthClient(@RequestBody RegisterOauthClientRequest registerOauthClientRequest) {
        log.debug("POST /api/irt-oauth-client. Body: {}", registerOauthClientRequest);
        // Registration returns a RegisterOauthClientResponse, which is sent back as data together
        // with the success message. The organization and user name are added here, not taken from
        // the body.
        RegisterOauthClientResponse registerOauthClientResponse = irtOauthClientService.registerOauthClient(
            registerOauthClientRequest,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserName()
        );
        return create()
            .data(registerOauthClientResponse)
            .message("OAuth client was successfully created");
    }

    @DeleteMapping(path = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOAuthClientsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteOauthClient(@PathVariable("id") String id) {
        log.debug("DELETE /api/irt-oauth-client/{}", id);
        // The current user is fetched once and both ids are read from it, so they belong to the
        // same user. Unlike registration, deletion passes the technical id rather than the user
        // name.
        AuthorizedUser authorizedUser = userService.retrieveCurrentUser();
        irtOauthClientService.deleteOauthClient(id, authorizedUser.getOrganizationId(), authorizedUser.getTechnicalId());
        return create()
            .message("OAuth client was successfully deleted");
    }

    /**
     * Spring injects both services through this only constructor.
     */
    public IrtOauthClientController(IrtOauthClientService irtOauthClientService, UserService userService) {
        this.irtOauthClientService = irtOauthClientService;
        this.userService = userService;
    }
}
