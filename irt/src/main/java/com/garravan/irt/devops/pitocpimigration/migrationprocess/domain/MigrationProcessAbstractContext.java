/*
 * Holds the base state for migration processes: an id and organization passed to the progress
 * result base, a stage string, and optional exception details. The stage starts at START_PROCESS
 * and is set to FAILED or COMPLETED by the methods here. Subclasses supply the title and request,
 * and write their own enum names into the same stage field.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.dto.license.MissingObjectLicenseData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString(callSuper = true)
@Getter
@Setter
public abstract class MigrationProcessAbstractContext extends AbstractProgressResult {
    private static final String START_PROCESS = "START_PROCESS";
    private static final String FAILED = "FAILED";
    private static final String COMPLETED = "COMPLETED";

    /**
     * Protected so subclasses can write enum names here. Any value other than FAILED or COMPLETED
     * makes both isFailed and isCompleted return false.
     */
    protected String stage = START_PROCESS;
    private ExceptionData exceptionData;

    public MigrationProcessAbstractContext(String id, String organizationId) {
        super(id, organizationId);
    }

    public abstract String getProcessTitle();

    public abstract AbstractProcessRequest getProcessRequest();

    public void setFailed() {
        this.stage = FAILED;
    }

    public void setCompleted() {
        this.stage = COMPLETED;
    }

    /**
     * A message with any non-whitespace character marks the process failed. A null, empty or blank
     * message, e.g. "  ", marks it completed.
     */
    public void setStageByErrorMessage(String errorMessage) {
        if (StringUtils.isNotBlank(errorMessage)) {
            setFailed();
        } else {
            setCompleted();
        }
    }

    /**
     * Compares the stored string with the constant rather than the reverse, so a null stage gives
     * false instead of throwing.
     */
    public boolean isFailed() {
        return FAILED.equals(stage);
    }

    public boolean isCompleted() {
        return COMPLETED.equals(stage);
    }

    @Getter
    @Setter
    @ToString
    public static class ExceptionData {
        private String exceptionMessage;
        private String errorType;
        private TrackedObject iflowTrackedObject;
        private MissingObjectLicenseData missingObjectLicenseData;
    }
}
