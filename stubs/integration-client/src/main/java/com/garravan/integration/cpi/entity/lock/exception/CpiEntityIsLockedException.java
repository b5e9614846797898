// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.lock.exception;

/**
 * CPI refused a change because the artifact or its package is locked (HTTP 423, or a "locked"
 * answer).
 */
public class CpiEntityIsLockedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String lockInfo;
    private final String artifactExternalId;
    private final boolean packageLocked;

    public CpiEntityIsLockedException(String lockInfo, String artifactExternalId, boolean packageLocked) {
        super(String.format("CPI entity %s is locked: %s", artifactExternalId, lockInfo));
        this.lockInfo = lockInfo;
        this.artifactExternalId = artifactExternalId;
        this.packageLocked = packageLocked;
    }

    public String getLockInfo() {
        return lockInfo;
    }

    public String getArtifactExternalId() {
        return artifactExternalId;
    }

    public boolean isPackageLocked() {
        return packageLocked;
    }
}
