package com.fendenex.environet.evo.user.svc;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.stereotype.Service;

/**
 * The station's users, read from the Niagara server, and the web sessions of the logged-in users.
 */
@Service
public class UserService implements HttpSessionListener {

    /** Permission values as the station reports them. */
    static final String READ_ONLY = "r";
    static final String READ_ACKNOWLEDGE = "ra";

    private static final Set<HttpSession> SESSIONS = Collections.synchronizedSet(new HashSet<>());

    private final NiagaraClient niagaraClient;

    public UserService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /** The user with the name, from the station. */
    public UserDto getUser(String username) {
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get("/users/" + username).build(), UserDto.class);
    }

    public boolean isTenant(UserDto userDto) {
        return userDto != null && userDto.isTenant();
    }

    /** The message that tells the user why access is refused, by kind of user and permissions. */
    public MessageKeys getPermissionDeniedMessageKey(UserDto userDto) {
        boolean tenant = isTenant(userDto);
        String permissions = userDto == null ? null : userDto.getPermissions();
        if (READ_ONLY.equals(permissions)) {
            return tenant ? MessageKeys.NOT_AUTHORIZED_TENANT_READ_ONLY : MessageKeys.NOT_AUTHORIZED_USER_READ_ONLY;
        }
        if (READ_ACKNOWLEDGE.equals(permissions)) {
            return tenant ? MessageKeys.NOT_AUTHORIZED_TENANT_READ_ACKNOWLEDGE : MessageKeys.NOT_AUTHORIZED_USER_READ_ACKNOWLEDGE;
        }
        return tenant ? MessageKeys.NOT_AUTHORIZED_TENANT_READ_WRITE : MessageKeys.NOT_AUTHORIZED_USER;
    }

    /** Ends every web session of the application, so all users must log in again. */
    public void invalidateAllUserSessions(ServletContext servletContext) {
        for (HttpSession session : new HashSet<>(SESSIONS)) {
            if (servletContext == null || servletContext.equals(session.getServletContext())) {
                try {
                    session.invalidate();
                } catch (IllegalStateException e) {
                    // already invalidated
                }
                SESSIONS.remove(session);
            }
        }
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        SESSIONS.add(se.getSession());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        SESSIONS.remove(se.getSession());
    }
}
