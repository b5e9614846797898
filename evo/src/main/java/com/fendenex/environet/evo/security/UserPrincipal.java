/*
 * Principal for the logged-in user. It holds the name and password from construction, and the
 * Niagara session id and Niagara user, which are set later through Lombok setters.
 */
package com.fendenex.environet.evo.security;

import java.io.Serializable;
import java.security.Principal;

import lombok.Data;

/**
 * The logged-in user, with the Niagara session the login opened.
 */
@Data
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Being transient, the password is not serialized and is null after deserialization.
     */
    private final transient String password;
    private String niagaraSessionId;
    private com.fendenex.environet.evo.system.jaxrs.dto.UserDto niagaraUser;

    public UserPrincipal(String name, String password) {
        this.name = name;
        this.password = password;
    }
}
