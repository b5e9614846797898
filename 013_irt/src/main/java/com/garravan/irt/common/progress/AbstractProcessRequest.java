/*
 * Carries the user name, user technical id and organization id common to process requests, plus
 * two flags. Subclasses can call a protected check that rejects a blank value in any of the three
 * strings.
 */
package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.Validator;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

/**
 *
 * Base class for each process request
 *
 *
 */
@RequiredArgsConstructor
@AllArgsConstructor
@ToString
public abstract class AbstractProcessRequest implements Serializable {

    @Getter
    protected final String currentUserName;

    @Getter
    protected final String currentUserTechnicalId;

    @Getter
    protected final String organizationId;

    @Getter
    protected final boolean useBatchSqlSession;

    /**
     * Not final, so the constructor taking only the final fields leaves it false; only the
     * all-arguments constructor sets it.
     */
    @Getter
    protected boolean skipInitialSynchronization;

    /**
     * The three checks run in field order; the two boolean flags are not checked.
     */
    protected void validateCommonParams(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(currentUserName, "Current user name must be defined");
        validator.requireStringIsNotBlank(currentUserTechnicalId, "Current user technical id must be defined");
        validator.requireStringIsNotBlank(organizationId, "Organization id must be defined");
    }

}
