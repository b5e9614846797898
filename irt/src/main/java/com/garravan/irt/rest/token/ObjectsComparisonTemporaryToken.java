/*
 * Carries an organization id and two object ids as a token whose getType reports
 * OBJECTS_COMPARISON_TOKEN, and checks them only when validate is called. The constructor and
 * setters store values without any check, so callers must invoke validate themselves, and a later
 * setter call can undo what validate confirmed.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import org.apache.commons.lang3.StringUtils;

public class ObjectsComparisonTemporaryToken extends TemporaryToken {

    private String organizationId;

    private String firstObjectId;

    private String secondObjectId;

    @Override
    public TemporaryTokenType getType() {
        return TemporaryTokenType.OBJECTS_COMPARISON_TOKEN;
    }

    /**
     * Checks the organization id, then the first object id, then the second, and throws
     * ApplicationException for the first one that is null, empty or whitespace only. For example,
     * a blank first id with the other two set gives "Token is invalid, first object id should not
     * be blank".
     */
    @Override
    public void validate() {
        if (StringUtils.isBlank(organizationId)) {
            throw new ApplicationException(String.format(PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE, "organization id"));
        }
        if (StringUtils.isBlank(firstObjectId)) {
            throw new ApplicationException(String.format(PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE, "first object id"));
        }
        if (StringUtils.isBlank(secondObjectId)) {
            throw new ApplicationException(String.format(PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE, "second object id"));
        }
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getFirstObjectId() {
        return firstObjectId;
    }

    public String getSecondObjectId() {
        return secondObjectId;
    }

    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    public void setFirstObjectId(final String firstObjectId) {
        this.firstObjectId = firstObjectId;
    }

    public void setSecondObjectId(final String secondObjectId) {
        this.secondObjectId = secondObjectId;
    }

    public ObjectsComparisonTemporaryToken(final String organizationId, final String firstObjectId, final String secondObjectId) {
        this.organizationId = organizationId;
        this.firstObjectId = firstObjectId;
        this.secondObjectId = secondObjectId;
    }
}
