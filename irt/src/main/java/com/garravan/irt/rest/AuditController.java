/*
 * Serves audit-log search and the values its filters can take, both limited by who the current
 * user is. A search turns each request item into criteria carrying the current user's organization
 * id and passes the whole list, with the user's roles, to AuditService. Roles come from
 * getRolesOfCurrentUser, which reloads the user with roles and keeps only titles that map to a
 * Role; the same role list also builds the filter values.
 */
package com.garravan.irt.rest;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.dto.response.AuditFilterPossibleValues;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Role;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.AuditEntriesRequest;
import com.garravan.irt.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/audit")
public class AuditController {
    private static final Logger log = LoggerFactory.getLogger(AuditController.class);

    private final AuditService auditService;
    private final UserService userService;

    @PostMapping(
            path = {"/search"},
            produces = {"application/json;charset=UTF-8"},
            consumes = {"application/json;charset=UTF-8"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchAuditEntries(@RequestBody List<AuditEntriesRequest> auditEntriesRequests) {
        log.debug("/api/audit/search: {}", auditEntriesRequests);
        AuthorizedUser authorizedUser = userService.retrieveCurrentUser();
        List<AuditEntrySearchCriteria> auditEntrySearchCriteriaList = new ArrayList<>();
        // An empty request list yields an empty criteria list, which is still passed to
        // AuditService.
        for (AuditEntriesRequest auditEntriesRequest : auditEntriesRequests) {
            auditEntrySearchCriteriaList.add(auditEntriesRequest.toAuditEntrySearchCriteria(authorizedUser.getOrganizationId()));
        }

        List<AuditEntry> auditEntries = auditService.searchAuditEntries(auditEntrySearchCriteriaList, getRolesOfCurrentUser(authorizedUser));
        log.debug("/api/audit/search results: {}", auditEntries);

        return ResponseDto.create().data(auditEntries);
    }

    @GetMapping(
            path = {"/possibleValues"},
            produces = {"application/json;charset=UTF-8"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPossibleValuesForFilters() {
        log.debug("/api/audit/possibleValues");
        AuthorizedUser authorizedUser = userService.retrieveCurrentUser();
        // Built directly from the role list; no service call is made beyond the role lookup.
        AuditFilterPossibleValues auditFilterPossibleValues = new AuditFilterPossibleValues(getRolesOfCurrentUser(authorizedUser));
        log.debug("/api/audit/possibleValues results: {}", auditFilterPossibleValues);

        return ResponseDto.create().data(auditFilterPossibleValues);
    }

    /**
     * Returns an empty list for any AuthorizedUser that is not a User, so such callers search with
     * no roles. For a User, the technical id is passed to getUserWithRolesByEmail and each role
     * title is mapped with Role.getByTitle; titles it returns null for are dropped, so titles [A,
     * B] where only A maps give a list holding just role A.
     */
    private List<Role> getRolesOfCurrentUser(AuthorizedUser authorizedUser) {
        List<Role> userRoles = new ArrayList<>();
        if (authorizedUser instanceof User) {
            User currentUser = userService.getUserWithRolesByEmail(authorizedUser.getTechnicalId());
            for (String roleTitle : currentUser.getUserRoles()) {
                Role role = Role.getByTitle(roleTitle);
                if (role != null) {
                    userRoles.add(role);
                }
            }
        }
        return userRoles;
    }

    public AuditController(final AuditService auditService, final UserService userService) {
        this.auditService = auditService;
        this.userService = userService;
    }
}
