/*
 * AuthorizedUser for non-human callers that always reports itself as technical and holds no roles,
 * so every role check returns false.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter
@ToString
public class TechnicalUser implements AuthorizedUser {
    private String organizationId;
    private String name;
    private String technicalId;

    @Override
    public boolean isTechnical() {
        return true;
    }

    @Override
    public boolean hasUserRole(String role) {
        return false;
    }
}
