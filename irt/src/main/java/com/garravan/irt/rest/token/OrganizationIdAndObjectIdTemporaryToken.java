/*
 * Holds an organization id and one object id as a token of type
 * ORGANIZATION_ID_AND_OBJECT_ID_TOKEN. The constructor and setters store values unchecked, so
 * validate must run after the last change to enforce that both ids are present.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import org.apache.commons.lang3.StringUtils;

public class OrganizationIdAndObjectIdTemporaryToken extends TemporaryToken {

    private String organizationId;

    private String objectId;

    @Override
    public TemporaryTokenType getType() {
        return TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN;
    }

    /**
     * The organization id is checked before the object id, so when both are blank only the
     * organization id message is thrown. Null, empty and whitespace-only strings all fail.
     */
    @Override
    public void validate() {
        if (StringUtils.isBlank(organizationId)) {
            throw new ApplicationException(String.format(PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE, "organization id"));
        }
        if (StringUtils.isBlank(objectId)) {
            throw new ApplicationException(String.format(PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE, "object id"));
        }
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    public void setObjectId(final String objectId) {
        this.objectId = objectId;
    }

    public OrganizationIdAndObjectIdTemporaryToken(final String organizationId, final String objectId) {
        this.organizationId = organizationId;
        this.objectId = objectId;
    }
}
