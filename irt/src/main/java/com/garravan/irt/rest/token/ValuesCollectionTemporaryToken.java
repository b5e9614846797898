/*
 * Pairs an organization id with a list of string values as a VALUES_COLLECTION_TOKEN. The
 * constructor and setters keep the given list reference as is, and getValues returns that same
 * reference, so changes made through it after validate are not rechecked.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ValuesCollectionTemporaryToken extends TemporaryToken {

    protected static final String COLLECTION_SHOULD_NOT_BE_EMPTY_ERROR_MESSAGE = "Token is invalid, values collection should not be empty";

    private String organizationId;

    private List<String> values;

    @Override
    public TemporaryTokenType getType() {
        return TemporaryTokenType.VALUES_COLLECTION_TOKEN;
    }

    /**
     * The organization id is checked first. Then a null or empty list fails with the fixed
     * collection message, but the list's entries are not examined, so a list holding one blank
     * string passes.
     */
    @Override
    public void validate() {
        if (StringUtils.isBlank(organizationId)) {
            throw new ApplicationException(String.format(PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE, "organization id"));
        }
        if (CollectionUtils.isEmpty(values)) {
            throw new ApplicationException(COLLECTION_SHOULD_NOT_BE_EMPTY_ERROR_MESSAGE);
        }
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public List<String> getValues() {
        return values;
    }

    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    public void setValues(final List<String> values) {
        this.values = values;
    }

    public ValuesCollectionTemporaryToken(final String organizationId, final List<String> values) {
        this.organizationId = organizationId;
        this.values = values;
    }
}
