/*
 * Base for serializable process requests that carry the requesting user's name and technical id,
 * the organization id, and two flags: one for batch SQL session use and one for skipping initial
 * synchronization. Subclasses set these through the constructors or setters. They call
 * validateCommonParams to require that the three strings are not blank, and failures are reported
 * through the validator passed in.
 */
package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@NoArgsConstructor
@ToString
@Getter
@Setter
@SuppressWarnings("java:S6213")
public abstract class AbstractProcessRequest implements Serializable {

    protected String currentUserName;

    protected String currentUserTechnicalId;

    protected String organizationId;


    protected boolean useBatchSqlSession;

    protected boolean skipInitialSynchronization;

    /**
     * skipInitialSynchronization keeps its default of false here; the five-argument constructor
     * sets it.
     */
    public AbstractProcessRequest(String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        this.currentUserName = currentUserName;
        this.currentUserTechnicalId = currentUserTechnicalId;
        this.organizationId = organizationId;
        this.useBatchSqlSession = useBatchSqlSession;
    }

    public AbstractProcessRequest(String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession, boolean skipInitialSynchronization) {
        this.currentUserName = currentUserName;
        this.currentUserTechnicalId = currentUserTechnicalId;
        this.organizationId = organizationId;
        this.useBatchSqlSession = useBatchSqlSession;
        this.skipInitialSynchronization = skipInitialSynchronization;
    }

    /**
     * Only the three identity strings are checked; neither flag is validated, and each message
     * names the value that is missing.
     */
    protected void validateCommonParams(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(currentUserName, "Current user name must be defined");
        validator.requireStringIsNotBlank(currentUserTechnicalId, "Current user technical id must be defined");
        validator.requireStringIsNotBlank(organizationId, "Organization id must be defined");
    }
}
