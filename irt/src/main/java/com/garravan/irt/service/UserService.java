/*
 * Resolves the principal in the Spring Security context to a stored user or OAuth client and its
 * organization, looks up an organization's users and clients, and creates, updates and deletes
 * local users together with their role and message monitor filter role links. Each change method
 * runs under @Transactional and writes through userMapper. It then publishes audit events naming
 * the signed-in principal as the actor, so every change needs an authentication. Role names are
 * turned into ids through userRoleMapper.getAll, and an unknown name stops the change with
 * ApplicationException.
 */
package com.garravan.irt.service;

import com.garravan.irt.audit.events.AccountCreatedEvent;
import com.garravan.irt.audit.events.AccountDeactivationEvent;
import com.garravan.irt.audit.events.AccountDeletionEvent;
import com.garravan.irt.audit.events.PasswordUpdatedEvent;
import com.garravan.irt.audit.events.RolesUpdatedEvent;
import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.response.UpdateUserResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserRole;
import com.garravan.irt.common.model.auth.UserFromOrganization;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.model.event.UserDeletedEvent;
import com.garravan.irt.common.model.event.UserUpdatedEvent;
import com.garravan.irt.common.util.CommonConstants;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users of the organizations and the current principal. The principal is either a user, found by
 * its email (the principal name), or an OAuth client, found by its client id. The flags named
 * fromThreadPool or batchMode choose the batch mappers, as the DAO layer does. The overloads with
 * the flag also serve route and pool threads, which carry no signed-in principal: there the name
 * and technical id are those of the application itself (CommonConstants.SYSTEM_USER_ID and
 * SYSTEM_USER_TECHNICAL_ID).
 */
@Slf4j
@Service
public class UserService implements UserServiceFacade {

    /**
     * Default mapper, used by every write and by each lookup that takes no flag.
     */
    private final UserMapper userMapper;
    /**
     * Chosen only through getUserMapper when a caller passes true for the thread-pool or batch
     * flag.
     */
    private final UserMapper batchUserMapper;
    private final UserRoleMapper userRoleMapper;
    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;
    /**
     * Encodes each new password before it is stored, and checks the old password in
     * updateCredentials against the stored hash.
     */
    private final PasswordEncoder passwordEncoder;
    /**
     * Receives the audit and change events, which are published from inside the transaction of the
     * method that made the change.
     */
    private final ApplicationEventPublisher eventPublisher;

    public UserService(
        UserMapper userMapper,
        @Qualifier("batchUserMapper") UserMapper batchUserMapper,
        UserRoleMapper userRoleMapper,
        UserDao userDao,
        IrtOauthClientDao irtOauthClientDao,
        PasswordEncoder passwordEncoder,
        ApplicationEventPublisher eventPublisher
    ) {
        this.userMapper = userMapper;
        this.batchUserMapper = batchUserMapper;
        this.userRoleMapper = userRoleMapper;
        this.userDao = userDao;
        this.irtOauthClientDao = irtOauthClientDao;
        this.passwordEncoder = passwordEncoder;
        this.eventPublisher = eventPublisher;
    }

    // ---------------------------------------------------------------- current principal

    @Override
    public String retrieveOrganizationId() {
        // Goes through the same path with the flag off, so it also throws when the thread has no
        // authentication.
        return retrieveOrganizationId(false);
    }

    /**
     * Principals that carry their organization answer directly; others are looked up as a user and
     * then as an OAuth client.
     */
    @Override
    public String retrieveOrganizationId(boolean fromThreadPool) {
        // Throws ApplicationException when there is no authentication; unlike the name and
        // technical id lookups, there is no system fallback here.
        Authentication authentication = getAuthentication();
        if (authentication.getPrincipal() instanceof UserFromOrganization) {
            String organizationId = ((UserFromOrganization) authentication.getPrincipal()).getOrganizationId();
            // An empty organization id on the principal does not count; it falls through to the
            // database lookup below.
            if (StringUtils.isNotEmpty(organizationId)) {
                return organizationId;
            }
        }
        // Throws when the principal name matches neither a stored user nor an OAuth client.
        return retrieveCurrentUser(fromThreadPool).getOrganizationId();
    }

    @Override
    public String retrieveCurrentUserName() {
        // Called only for its check, so a missing authentication throws before AuthorizationUtils
        // reads the name.
        getAuthentication();
        return AuthorizationUtils.getPrincipalName();
    }

    /**
     * The principal name does not need the database; on a thread without a principal it is the
     * application's own id.
     */
    public String retrieveCurrentUserName(boolean fromThreadPool) {
        // The flag is not used; on a thread without authentication this returns
        // CommonConstants.SYSTEM_USER_ID without reaching any mapper.
        return hasAuthentication() ? retrieveCurrentUserName() : CommonConstants.SYSTEM_USER_ID;
    }

    @Override
    public AuthorizedUser retrieveCurrentUser() {
        return retrieveCurrentUser(false);
    }

    public AuthorizedUser retrieveCurrentUser(boolean fromThreadPool) {
        String principalName = AuthorizationUtils.getPrincipalName(getAuthentication());
        // The name is tried first as a user email, on the batch mapper when fromThreadPool is
        // true.
        User user = getUserMapper(fromThreadPool).getByEmail(principalName);
        if (user != null) {
            return user;
        }
        // Only when no user has that email is the name tried as an OAuth client id, with the same
        // flag passed to the DAO.
        IrtOauthClient irtOauthClient = irtOauthClientDao.selectByClientId(principalName, fromThreadPool);
        if (irtOauthClient != null) {
            return IrtOauthClient.toAuthorizedUser(irtOauthClient);
        }
        throw new ApplicationException(String.format("Current user %s wasn't found", principalName));
    }

    /**
     * Only users have roles; for an OAuth client this throws.
     */
    public User retrieveCurrentUserWithRoles() {
        String principalName = AuthorizationUtils.getPrincipalName(getAuthentication());
        // Always uses the default mapper and never tries OAuth clients.
        User user = userMapper.getWithRolesByEmail(principalName);
        if (user == null) {
            throw new ApplicationException(String.format("Current user %s wasn't found", principalName));
        }
        return user;
    }

    @Override
    public String retrieveCurrentUserTechnicalId() {
        return retrieveCurrentUserTechnicalId(false);
    }

    @Override
    public String retrieveCurrentUserTechnicalId(boolean fromThreadPool) {
        // Only a missing authentication gives the system id; an authenticated principal that is
        // not stored still throws in retrieveCurrentUser.
        return hasAuthentication() ? retrieveCurrentUser(fromThreadPool).getTechnicalId() : CommonConstants.SYSTEM_USER_TECHNICAL_ID;
    }

    @Override
    public String retrieveCurrentUserEmail() {
        return retrieveCurrentUserEmail(false);
    }

    /**
     * The technical id of the current principal, which is the email of a user.
     */
    public String retrieveCurrentUserEmail(boolean batchMode) {
        // The flag selects the batch mapper for the user lookup and is also passed to the client
        // DAO.
        return retrieveCurrentUser(batchMode).getTechnicalId();
    }

    // ---------------------------------------------------------------- lookups

    public User getWithRolesById(String id, String organizationId) {
        return userMapper.getWithRolesByIdAndOrganizationId(id, organizationId);
    }

    @Override
    public User getUserWithRolesByEmail(String email) {
        return userMapper.getWithRolesByEmail(email);
    }

    @Override
    public List<User> getAllWithStubbedPasswordAndRoles(String organizationId) {
        List<User> users = userMapper.getWithRolesByOrganizationId(organizationId);
        // replacePasswordByStub works on the list in place, because its return value is not used.
        // A user sent back with that stub is refused by save, and update keeps the stored password
        // for it.
        User.replacePasswordByStub(users);
        return users;
    }

    /**
     * The users of the organization followed by its OAuth clients as technical users.
     */
    @Override
    public List<AuthorizedUser> getUsersAndClients(String organizationId, boolean fromThreadPool) {
        // Copied into a new ArrayList so the client entries can be appended whatever kind of list
        // the DAO returns.
        List<AuthorizedUser> usersAndClients = new ArrayList<>(userDao.getByOrganizationId(organizationId, fromThreadPool));
        // Clients are appended after the users, in the order the search returns them.
        irtOauthClientDao.searchByCriteria(new IrtOauthClientSearchCriteria(organizationId), fromThreadPool)
            .forEach(irtOauthClient -> usersAndClients.add(IrtOauthClient.toAuthorizedUser(irtOauthClient)));
        return usersAndClients;
    }

    /**
     * Searches the current organization: a user by email, else an OAuth client by its name, which
     * is the technical id of a client.
     */
    @Override
    public Optional<AuthorizedUser> getUserOrClientByTechnicalId(String technicalId, boolean fromThreadPool) {
        // A null or empty id returns before the organization lookup, so this case needs no
        // authentication.
        if (StringUtils.isEmpty(technicalId)) {
            return Optional.empty();
        }
        // Needs an authenticated principal and throws without one.
        String organizationId = retrieveOrganizationId(fromThreadPool);
        List<User> users = userDao.getByOrganizationIdAndEmails(organizationId, Collections.singletonList(technicalId), fromThreadPool);
        if (CollectionUtils.isNotEmpty(users)) {
            // If several users match, the first one in the list is returned.
            return Optional.of(users.get(0));
        }
        IrtOauthClientSearchCriteria criteria = new IrtOauthClientSearchCriteria(organizationId);
        // The technical id is matched against the client name, not the client id.
        criteria.setClientName(technicalId);
        // Takes the first client found; the result is empty when no client has that name either.
        return irtOauthClientDao.searchByCriteria(criteria, fromThreadPool).stream()
            .findFirst()
            .map(IrtOauthClient::toAuthorizedUser);
    }

    /**
     * Every SAP user name that a user of the organization has mapped to himself, with his email.
     * When two users map the same SAP name, the first one keeps it.
     */
    @Override
    public Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean fromThreadPoll) {
        Map<String, String> sapUserNameToIrtUserName = new HashMap<>();
        // Worked case: users A then B both map name N; A's email is stored first, and putIfAbsent
        // leaves it in place when B comes.
        for (User user : userDao.getByOrganizationId(organizationId, fromThreadPoll)) {
            // Each user's names come from its deserialized additional data.
            for (String sapUserName : user.getDeserializedAdditionalData().getMappedSapUserNames()) {
                sapUserNameToIrtUserName.putIfAbsent(sapUserName, user.getEmail());
            }
        }
        return sapUserNameToIrtUserName;
    }

    /**
     * Null when no user of the organization maps the SAP user name.
     */
    public String getIrtUserNameBySapUserName(String sapUserName, String organizationId) {
        // A null or empty name returns null before the organization's users are loaded.
        if (StringUtils.isEmpty(sapUserName)) {
            return null;
        }
        // Builds the whole map for the organization on every call, on the non-pool path.
        return getSapUserNameToIrtUserName(organizationId, false).get(sapUserName);
    }

    // ---------------------------------------------------------------- changes

    /**
     * Creates a local user with the roles and message monitor filter roles it carries; the email
     * must not be taken yet.
     */
    @Transactional
    public void save(User user) {
        validateEmail(user.getEmail());
        // getByEmail takes no organization, so an email used in any organization blocks the new
        // user.
        if (userMapper.getByEmail(user.getEmail()) != null) {
            throw new ApplicationException(String.format("User %s already exists", user.getEmail()));
        }
        // The stub that listing methods put in place of passwords is refused like a blank one, so
        // a listed user can't be saved without a real password.
        if (StringUtils.isBlank(user.getPassword()) || User.PWD_STUB.equals(user.getPassword())) {
            throw new ApplicationException("Password should not be blank");
        }
        // Any id the caller set is overwritten with a random UUID.
        user.setId(UUID.randomUUID().toString());
        // The plain password on the object is replaced by its encoded form before the insert.
        user.setPassword(passwordEncoder.encode(user.getPassword()));
        // Additional data is serialized before the insert so that the mapper writes its current
        // values.
        user.serializeAdditionalData();
        userMapper.insert(user);

        // The role and filter role links need the new id, so they are written after the insert. An
        // unknown role name throws from getRoleId after the user row is written.
        List<String> roleNames = listOrEmpty(user.getUserRoles());
        addUserRoles(user.getId(), roleNames);
        addMessageMonitorFilterRoles(user.getId(), user.getMessageMonitorFilterRoles());

        // retrieveCurrentUserName throws without authentication, and here that happens after the
        // writes. The event lists the role names as passed, repeats included, while addUserRoles
        // links each name only once.
        eventPublisher.publishEvent(
            new AccountCreatedEvent(this, retrieveCurrentUserName(), user.getOrganizationId())
                .withAccountType(AccountType.IRT_USER)
                .withTargetUserAccount(user.getEmail())
                .withRolesGranted(roleNames)
        );
        log.info("User {} was created", user.getEmail());
    }

    /**
     * Writes the user over the stored one. The stub password keeps the stored password; roles and
     * message monitor filter roles are replaced by the ones the user carries.
     */
    @Transactional
    public UpdateUserResponse update(User user, User existedUser) {
        validateEmail(user.getEmail());
        // The check for a taken email runs only when the email changes; another user already
        // holding the new email stops the update.
        if (!StringUtils.equals(user.getEmail(), existedUser.getEmail())) {
            User userWithSameEmail = userMapper.getByEmail(user.getEmail());
            if (userWithSameEmail != null && !userWithSameEmail.getId().equals(existedUser.getId())) {
                throw new ApplicationException(String.format("User %s already exists", user.getEmail()));
            }
        }
        // Read before any write, so a missing authentication throws before anything is changed.
        String currentUserName = retrieveCurrentUserName();

        // A blank or stub password means no new password. A user that carries PWD_STUB keeps
        // existedUser's hash, and because passwordUpdated stays false, no PasswordUpdatedEvent is
        // sent.
        boolean passwordUpdated = StringUtils.isNotBlank(user.getPassword()) && !User.PWD_STUB.equals(user.getPassword());
        if (passwordUpdated) {
            user.setPassword(passwordEncoder.encode(user.getPassword()));
        } else {
            // existedUser must carry the stored hash, because the value it holds is the one
            // written.
            user.setPassword(existedUser.getPassword());
        }
        user.serializeAdditionalData();
        userMapper.update(user);

        List<String> newRoles = listOrEmpty(user.getUserRoles());
        List<String> oldRoles = listOrEmpty(existedUser.getUserRoles());
        // The subtraction keeps counts. With old roles [A, B] and new roles [B, C], revoked is [A]
        // and granted is [C], and the link for B is left untouched.
        List<String> revokedRoles = new ArrayList<>(CollectionUtils.subtract(oldRoles, newRoles));
        List<String> grantedRoles = new ArrayList<>(CollectionUtils.subtract(newRoles, oldRoles));
        // Loaded once and used by both loops.
        Map<String, String> roleNameToRoleId = getRoleNameToRoleIdMap();
        // Links are keyed by existedUser's id, and an unknown role name throws partway through
        // these loops.
        revokedRoles.forEach(roleName -> userMapper.deleteLinkToUserRole(existedUser.getId(), getRoleId(roleNameToRoleId, roleName)));
        grantedRoles.forEach(roleName -> userMapper.addLinkToUserRole(existedUser.getId(), getRoleId(roleNameToRoleId, roleName)));

        // Filter roles are not compared: every link of the user is deleted and then rebuilt from
        // the roles that user carries.
        userMapper.deleteLinksToMessageMonitorFilterRolesByUserId(existedUser.getId());
        addMessageMonitorFilterRoles(existedUser.getId(), user.getMessageMonitorFilterRoles());

        // A roles event is sent only when at least one role was revoked or granted.
        if (!revokedRoles.isEmpty() || !grantedRoles.isEmpty()) {
            eventPublisher.publishEvent(
                new RolesUpdatedEvent(this, currentUserName, existedUser.getOrganizationId())
                    .withTargetUserAccount(user.getEmail())
                    .withRolesRevoked(revokedRoles)
                    .withRolesGranted(grantedRoles)
            );
        }
        if (passwordUpdated) {
            eventPublisher.publishEvent(
                new PasswordUpdatedEvent(this, currentUserName, existedUser.getOrganizationId()).withTargetUserAccount(user.getEmail())
            );
        }
        // Only a change from active to inactive is reported; reactivation publishes no audit
        // event.
        if (existedUser.isActive() && !user.isActive()) {
            eventPublisher.publishEvent(
                new AccountDeactivationEvent(this, currentUserName, existedUser.getOrganizationId()).withTargetUserAccount(user.getEmail())
            );
        }
        // Published on every update and carries both the old and the new user object.
        eventPublisher.publishEvent(
            new UserUpdatedEvent(currentUserName, new Date(), false, existedUser, user, existedUser.getOrganizationId())
        );

        UpdateUserResponse updateUserResponse = new UpdateUserResponse();
        // True only when the signed-in user changed his own email: old E1 equal to the current
        // name and new E2 gives true, while an admin editing someone else gives false.
        updateUserResponse.setUpdateOwnEmail(
            StringUtils.equals(existedUser.getEmail(), currentUserName) && !StringUtils.equals(existedUser.getEmail(), user.getEmail())
        );
        log.info("User {} was updated", user.getEmail());
        return updateUserResponse;
    }

    @Transactional
    public void deleteUser(User user) {
        // The user is taken as given and not reloaded. Only its id, email, organization id and
        // technical id are read.
        userMapper.deleteLinksToUserRolesByUserId(user.getId());
        userMapper.deleteLinksToMessageMonitorFilterRolesByUserId(user.getId());
        userMapper.deleteById(user.getId());
        // Read after the deletes, so without authentication this throws once the rows are already
        // removed in this transaction.
        String currentUserName = retrieveCurrentUserName();
        eventPublisher.publishEvent(
            new AccountDeletionEvent(this, currentUserName, user.getOrganizationId())
                .withAccountType(AccountType.IRT_USER)
                .withTargetUserAccount(user.getEmail())
        );
        // UserDeletedEvent carries the technical id, while the audit event above carries the
        // email.
        eventPublisher.publishEvent(
            new UserDeletedEvent(currentUserName, new Date(), false, user.getTechnicalId(), user.getOrganizationId())
        );
        log.info("User {} was deleted", user.getEmail());
    }

    /**
     * The current user changes his own password: the old password must match the stored one, and
     * the new one clears the password change requirement.
     */
    @Transactional
    public void updateCredentials(User user) {
        String currentUserName = retrieveCurrentUserName();
        // The stored user is found by the signed-in name, not by the id or email of the object
        // passed in.
        User existedUser = userMapper.getByEmail(currentUserName);
        // The email passed in must equal the signed-in user's email, so the request can only
        // target its own account.
        if (existedUser == null || !StringUtils.equals(existedUser.getEmail(), user.getEmail())) {
            throw new ApplicationException("A user can change only his own credentials");
        }
        if (StringUtils.isBlank(user.getPassword()) || User.PWD_STUB.equals(user.getPassword())) {
            throw new ApplicationException("Password should not be blank");
        }
        // A null old password is refused before matches is called; matches compares the plain old
        // password with the stored hash.
        if (user.getOldPassword() == null || !passwordEncoder.matches(user.getOldPassword(), existedUser.getPassword())) {
            throw new ApplicationException("Old password is not correct");
        }
        // Reusing the current password is refused; the check goes through the encoder because only
        // the hash is stored.
        if (passwordEncoder.matches(user.getPassword(), existedUser.getPassword())) {
            throw new ApplicationException("New password should differ from the old one");
        }
        // Only the password and the change flag are set on the stored user, so any other field the
        // caller sent is ignored.
        existedUser.setPassword(passwordEncoder.encode(user.getPassword()));
        existedUser.setPasswordChangeRequired(false);
        userMapper.update(existedUser);
        eventPublisher.publishEvent(
            new PasswordUpdatedEvent(this, currentUserName, existedUser.getOrganizationId()).withTargetUserAccount(existedUser.getEmail())
        );
        log.info("Credentials of user {} were updated", existedUser.getEmail());
    }

    // ---------------------------------------------------------------- helpers

    private boolean hasAuthentication() {
        // The check that does not throw, used by the methods that fall back to the system ids.
        return SecurityContextHolder.getContext().getAuthentication() != null;
    }

    private Authentication getAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            throw new ApplicationException("There is no authenticated user in the current context");
        }
        return authentication;
    }

    private UserMapper getUserMapper(boolean batchMode) {
        return batchMode ? batchUserMapper : userMapper;
    }

    private void validateEmail(String email) {
        if (StringUtils.isBlank(email)) {
            throw new ApplicationException("Email should not be blank");
        }
    }

    private Map<String, String> getRoleNameToRoleIdMap() {
        // When two roles share a name, the merge function keeps the first id, so toMap does not
        // throw IllegalStateException.
        return userRoleMapper.getAll().stream().collect(Collectors.toMap(UserRole::getName, UserRole::getId, (first, second) -> first));
    }

    private String getRoleId(Map<String, String> roleNameToRoleId, String roleName) {
        // An unknown role name stops the change instead of being skipped.
        String roleId = roleNameToRoleId.get(roleName);
        if (roleId == null) {
            throw new ApplicationException(String.format("User role %s doesn't exist", roleName));
        }
        return roleId;
    }

    private void addUserRoles(String userId, List<String> roleNames) {
        Map<String, String> roleNameToRoleId = getRoleNameToRoleIdMap();
        // distinct keeps a repeated role name from inserting the same link twice.
        roleNames.stream()
            .distinct()
            .forEach(roleName -> userMapper.addLinkToUserRole(userId, getRoleId(roleNameToRoleId, roleName)));
    }

    private void addMessageMonitorFilterRoles(String userId, List<String> messageMonitorFilterRoles) {
        // A null list and null entries are skipped, and repeats are linked once. The role string
        // itself is linked, with no id lookup.
        listOrEmpty(messageMonitorFilterRoles).stream()
            .filter(Objects::nonNull)
            .distinct()
            .forEach(role -> userMapper.addLinkToMessageMonitorFilterRole(userId, role));
    }

    private static List<String> listOrEmpty(List<String> list) {
        // Gives callers a mutable list to iterate, subtract from and pass to events without null
        // checks.
        return list == null ? new ArrayList<>() : list;
    }
}
