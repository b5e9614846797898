/*
 * Exercises sign-in, user management, properties and the audit log over HTTP against the running
 * service that JobTestBase starts. Most tests sign in as superUser through signIn and pass the
 * returned Authorization value to call. call asserts a 200 answer and gives back the JSON body,
 * whose data field holds the payload. createUser adds a user with a random e-mail, so each call
 * yields a distinct user in the shared database, and tests then find that user by e-mail in
 * listings or audit entries. The J66 test writes its audit entry straight through AuditEntryDao so
 * that it can give the entry a creation date in the past.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * J71, sign-in, J65, J68 and J66 through the whole service (JobTestBase), signed in as the first
 * local user of the changelog (superUser / default).
 */
class IrtServiceTest extends JobTestBase {

    /**
     * Used by the J66 test to insert an audit entry whose creation date it sets itself.
     */
    @Autowired
    private AuditEntryDao auditEntryDao;

    @Test
    void appFeaturesAndHealthAnswer() {
        // These two endpoints are called without a token, and the features map must report
        // local-user logon.
        assertThat(http.getForEntity("/health", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        ResponseEntity<Map> features = http.getForEntity("/api/public/configuration/features", Map.class);
        assertThat(features.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(features.getBody()).containsEntry("logonMode", "LOCAL_USERS");
    }

    @Test
    void localUserSignsInAndWrongPasswordIsRefused() {
        // The signed-in user's e-mail field holds the name superUser itself, as used at login.
        Map<String, Object> current = call(HttpMethod.GET, "/api/user/current", signIn(), null);
        assertThat((Map<String, Object>) current.get("data")).containsEntry("email", "superUser");
        // Calls login directly because signIn asserts 200 and would fail on the expected 401.
        assertThat(login("superUser", "wrong").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void apiRequestWithoutTokenIsRefused() {
        // No Authorization header is sent, so the user list must answer 401.
        assertThat(http.getForEntity("/api/user", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void usersAreListedAndCreated() {
        String token = signIn();
        String email = createUser(token);
        // The user list sits one level deeper than other answers: data holds an object whose users
        // field is the list.
        List<Map<String, Object>> users = (List) ((Map<String, Object>) call(HttpMethod.GET, "/api/user", token, null).get("data")).get("users");
        // Role names are compared as whole lists, so each user must carry exactly that one role.
        assertThat(users).anySatisfy(user -> assertThat(user).containsEntry("email", "superUser").containsEntry("userRoles", List.of("IRTAdmin")));
        assertThat(users).anySatisfy(user -> assertThat(user).containsEntry("email", email).containsEntry("userRoles", List.of("IRTUser")));
    }

    /** J65: a user is deleted by a plain DELETE, with no body and no Content-Type, and is no longer listed. */
    @Test
    void j65UserIsDeletedByAPlainDelete() {
        String token = signIn();
        String email = createUser(token);
        List<Map<String, Object>> users = (List) ((Map<String, Object>) call(HttpMethod.GET, "/api/user", token, null).get("data")).get("users");
        // Finds the new user by its random e-mail, and orElseThrow fails the test if the user is
        // not listed.
        Object id = users.stream().filter(user -> email.equals(user.get("email"))).findFirst().orElseThrow().get("id");
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, token);
        // The HttpEntity is built from headers alone, so the DELETE has no body and no
        // Content-Type, unlike requests through exchange, which set JSON.
        assertThat(http.exchange("/api/user/" + id, HttpMethod.DELETE, new HttpEntity<>(headers), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        users = (List) ((Map<String, Object>) call(HttpMethod.GET, "/api/user", token, null).get("data")).get("users");
        assertThat(users).noneSatisfy(user -> assertThat(user).containsEntry("email", email));
    }

    /** J68: a property is added, and a change of the existing property stays. */
    @Test
    void propertiesAreUpdatedAndRead() {
        String token = signIn();
        // The first POST adds emailFrom and the second changes it, so reading back the second
        // value shows the change was stored.
        call(HttpMethod.POST, "/api/properties", token, Map.of("emailFrom", "first@example.com"));
        call(HttpMethod.POST, "/api/properties", token, Map.of("emailFrom", "irt@example.com"));
        Map<String, Object> property = (Map<String, Object>) call(HttpMethod.GET, "/api/properties/emailFrom", token, null).get("data");
        assertThat(property).containsEntry("value", "irt@example.com");
    }

    @Test
    void auditLogHoldsTheCreatedUser() {
        String token = signIn();
        String email = createUser(token);
        // The search body is a list holding one filter that sets allowEmptyDateRangeFilter, gives
        // no date bounds and narrows to USER_MANAGEMENT account creations.
        List<Map<String, Object>> entries = (List) call(HttpMethod.POST, "/api/audit/search", token,
            List.of(Map.of("allowEmptyDateRangeFilter", true, "eventTypeAndNames", Map.of("USER_MANAGEMENT", List.of("ACCOUNT_CREATED"))))).get("data");
        // An entry matches when its messageHeader contains the new user's e-mail.
        assertThat(entries).anySatisfy(entry -> assertThat((String) entry.get("messageHeader")).contains(email));
    }

    /** J66: a search with a right bound only finds the entries of the week before that bound. */
    @Test
    void j66AuditSearchWithARightBoundOnlyFindsTheWeekBeforeIt() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        AuditEntry entry = new AuditEntry();
        entry.setOrganizationId(ORGANIZATION);
        // The entry is dated 20 days ago, and the right bound below is 18 days ago, so the entry
        // lies two days before the bound, inside the week before it.
        entry.setCreationDate(new Date(System.currentTimeMillis() - 20 * day));
        entry.setCreatedBy("superUser");
        entry.setEventType(EventType.USER_MANAGEMENT);
        entry.setEventName(EventName.ACCOUNT_CREATED);
        entry.setEventLevel(EventLevel.INFO);
        // A random suffix makes the header unique, so the match below can only be this entry.
        entry.setMessageHeader("J66 " + UUID.randomUUID());
        auditEntryDao.insert(entry);

        // Only a right bound is given, as epoch milliseconds 18 days back, with no
        // allowEmptyDateRangeFilter.
        List<Map<String, Object>> entries = (List) call(HttpMethod.POST, "/api/audit/search", signIn(), List.of(Map.of(
            "creationDateRightBoundDate", System.currentTimeMillis() - 18 * day, "eventTypeAndNames", Map.of("USER_MANAGEMENT", List.of("ACCOUNT_CREATED"))))).get("data");
        assertThat(entries).anySatisfy(found -> assertThat(found.get("messageHeader")).isEqualTo(entry.getMessageHeader()));
    }

    private String createUser(String token) {
        String email = "user-" + UUID.randomUUID() + "@example.com";
        // The new user gets only the IRTUser role, which the listing test checks.
        call(HttpMethod.POST, "/api/user", token, Map.of("email", email, "name", "Test user", "password", "Secret-123", "active", true,
            "userRoles", List.of("IRTUser")));
        return email;
    }

    // ---- sign-in: API paths named like static files

    /** Sign-in: an API path whose last segment ends like a static file still needs a token. */
    @Test
    void signInApiPathNamedLikeAStaticFileWithoutTokenIsRefused() {
        // Both a .json and a .html last segment must still get 401 when no token is sent.
        assertThat(http.getForEntity("/api/alert/x.json", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(http.getForEntity("/api/alert/x.html", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
