/*
 * Adds client id and client name filters, with Lombok-generated accessors and toString, to the
 * organization-scoped search criteria of its parent.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class IrtOauthClientSearchCriteria extends AbstractEntitySearchCriteria {

    private String irtOauthClientId;
    private String clientName;

    /**
     * Both filters start null until a setter fills them.
     */
    public IrtOauthClientSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
