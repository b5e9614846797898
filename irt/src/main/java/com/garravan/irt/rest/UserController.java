/*
 * Serves the REST endpoints under /api/user that list, read, create, update and delete users and
 * change credentials, handing storage and lookup to UserService. Create and update set the
 * organization id from the caller's organization or the stored user, so any organization id in the
 * request body is replaced. Both read endpoints overwrite the current user's password with a
 * placeholder before it is returned. The list endpoint also tells the client, through
 * AppConfigService and the caller's authorities, whether editing should be offered. Every endpoint
 * answers with the fluent ResponseDto builder.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.response.GetUsersResponse;
import com.garravan.irt.common.dto.response.UpdateUserResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.configuration.AppConfigService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/user")
public class UserController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    //FIELDS

    private final UserService userService;

    private final AppConfigService appConfigService;

    //PUBLIC API

    @GetMapping(produces = "application/json")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getUsers() {
        log.debug("GET /api/user");

        User currentUser = (User) userService.retrieveCurrentUser();
        // The password is replaced on the same object that GetUsersResponse carries, so the real
        // value is not serialized to the client.
        currentUser.setPassword("SECURED");
        List<User> users = userService.getAllWithStubbedPasswordAndRoles(currentUser.getOrganizationId());
        GetUsersResponse getUsersResponse = new GetUsersResponse(users, currentUser, null);

        // The editable flag is computed on every request, so changes to logon mode or to the
        // caller's roles show up on the next call.
        return ResponseDto.create()
                .data(getUsersResponse)
                .editable(isUserEditingEnabled());
    }

    /**
     * Editing is offered only in LOCAL_USERS logon mode and only if the caller holds at least one
     * of the three roles; in any other mode it is false whatever the roles. For example, a caller
     * with ROLE_IRTUserManager gets true under LOCAL_USERS and false otherwise.
     */
    private boolean isUserEditingEnabled() {
        AppConfigDto featuresState = appConfigService.getFeaturesState();
        if (featuresState.getLogonMode().equals(LogonMode.LOCAL_USERS)) {
            return AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTSuperUser") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTUserManager");
        }
        return false;
    }

    @GetMapping(value = "/current", produces = "application/json;charset=UTF-8")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getCurrentUser() {
        log.debug("GET /api/user/current");

        User currentUser = (User) userService.retrieveCurrentUser();
        // Same masking as in getUsers, applied to the user object that this endpoint returns.
        currentUser.setPassword("SECURED");

        return ResponseDto.create()
                .data(currentUser);
    }

    @PostMapping(produces = "application/json;charset=UTF-8",
            consumes = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSuperUser", "ROLE_IRTUserManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto saveUser(@RequestBody User user) {
        log.debug("POST /api/user Request body: {}", user);

        // Any organization id sent in the body is replaced with the caller's, so the new user is
        // always created in the caller's organization.
        user.setOrganizationId(userService.retrieveOrganizationId());

        userService.save(user);

        return ResponseDto.create()
                .message(String.format("User %s was successfully created.", user.getEmail()));
    }

    @PutMapping(produces = "application/json;charset=UTF-8",
            consumes = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSuperUser", "ROLE_IRTUserManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto updateUser(@RequestBody User user) {
        log.debug("PUT /api/user Request body: {}", user);

        // The lookup is scoped to the caller's organization, so an id that belongs to another
        // organization returns null and leads to ObjectNotFoundException.
        User existedUser = userService.getWithRolesById(user.getId(), userService.retrieveOrganizationId());

        if (existedUser == null) {
            log.error("User {} not found.", user.getEmail());
            throw new ObjectNotFoundException(String.format("User %s not found.", user.getEmail()));
        }

        //organizationId is always taken from the stored user
        user.setOrganizationId(existedUser.getOrganizationId());

        // The service receives both the incoming and the stored user, and the UpdateUserResponse
        // it returns is sent back as the response data.
        UpdateUserResponse updateUserResponse = userService.update(user, existedUser);

        return ResponseDto.create()
                .data(updateUserResponse)
                .message(String.format("User %s was successfully updated.", user.getEmail()));
    }

    @DeleteMapping(path = "/{id}", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSuperUser", "ROLE_IRTUserManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto deleteUser(@PathVariable("id") String id) {
        log.debug("DELETE /api/user/{}", id);

        // This lookup is also scoped to the caller's organization; a miss throws
        // ApplicationException here, not ObjectNotFoundException as in updateUser.
        User user = userService.getWithRolesById(id, userService.retrieveOrganizationId());
        if (user == null) {
            throw new ApplicationException(String.format("Cannot find a user with id %s", id));
        }

        // Role names come from the UserRole enum and are matched against the role strings in
        // getUserRoles().
        String irtSuperUserName = UserRole.IRT_SUPER_USER.getName();
        String irtAdminName = UserRole.IRT_ADMIN.getName();
        String irtUserManagerName = UserRole.IRT_USER_MANAGER.getName();

        // A super user can never be deleted; this check runs before the caller's own roles are
        // loaded.
        if (user.getUserRoles().contains(irtSuperUserName)) {
            throw new ApplicationException(String.format("%s cannot be deleted", irtSuperUserName));
        }

        User currentUser = (User) userService.retrieveCurrentUser();
        // The caller is loaded again through getWithRolesById, so its role list is read the same
        // way as the target's.
        User currentUserWithRoles = userService.getWithRolesById(currentUser.getId(), userService.retrieveOrganizationId());
        // The request is rejected if the caller is the target, or if the caller holds none of the
        // three roles. For example, a user manager deleting another user passes, while an admin
        // deleting their own account fails.
        if (currentUserWithRoles.getId().equals(user.getId()) ||
                (!currentUserWithRoles.getUserRoles().contains(irtSuperUserName) &&
                        !currentUserWithRoles.getUserRoles().contains(irtAdminName) &&
                        !currentUserWithRoles.getUserRoles().contains(irtUserManagerName))) {
            throw new ApplicationException(
                    String.format("A user can be deleted only by %s, %s, %s, but the user who performs this operation cannot delete himself",
                            irtSuperUserName, irtAdminName, irtUserManagerName)
            );
        }

        // The delete is reached only after all three checks have passed.
        userService.deleteUser(user);

        return ResponseDto.create()
                .message("User was successfully deleted");
    }

    @PutMapping(value = "/update-credentials", produces = "application/json;charset=UTF-8",
            consumes = "application/json;charset=UTF-8")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto updateUserCredentials(@RequestBody User user) {
        log.debug("PUT /api/user Request body: {}", user);

        // Unlike saveUser, no organization id is set here; the body goes to the service as it
        // arrived.
        userService.updateCredentials(user);

        return ResponseDto.create()
                .message(String.format("User %s was successfully updated.", user.getEmail()));
    }

    //CONSTRUCTORS

    public UserController(
            final UserService userService,
            final AppConfigService appConfigService
    ) {
        this.userService = userService;
        this.appConfigService = appConfigService;
    }
}
