/*
 * A java.security Principal that names one role of the user. Lombok @Data derives equals, hashCode
 * and toString from the name.
 */
package com.fendenex.environet.evo.security;

import java.io.Serializable;
import java.security.Principal;

import lombok.Data;

/**
 * A role (group) of the logged-in user.
 */
@Data
public class RolePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public RolePrincipal(String name) {
        this.name = name;
    }
}
