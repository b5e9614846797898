/*
 * Request for the migratePreparedArchive step that names the CPI agent, the target package, the
 * iFlow technical and displayed names, the archive and the calculated XML. validate requires every
 * one of its six fields and also applies the inherited common checks; the class has no other
 * logic.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

public class MigrationRequest extends AbstractProcessRequest {

    /**
     * Carries no PI integration object id, unlike MigrationCheckRequest.
     */
    private String cpiAgentId;
    private String packageName;
    private String iflowTechnicalName;
    private String iflowDisplayedName;
    private String archiveName;
    /**
     * Held as a plain String; validate only requires it to be non-blank and does not parse it.
     */
    private String calculatedXml;

    /**
     * All six blank checks and validateCommonParams feed the same Validator before the single
     * throw call at the end, whose IllegalArgumentException carries the prefix "MigrationRequest
     * is not valid: ". A check added after that call would never be reported.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigrationRequest is not valid: ");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(packageName, "packageName must be defined");
        validator.requireStringIsNotBlank(iflowTechnicalName, "iflowTechnicalName must be defined");
        validator.requireStringIsNotBlank(iflowDisplayedName, "iflowDisplayedName must be defined");
        validator.requireStringIsNotBlank(archiveName, "archiveName must be defined");
        validator.requireStringIsNotBlank(calculatedXml, "calculatedXml must be defined");

        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

    public String getCpiAgentId() {
        return cpiAgentId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIflowTechnicalName() {
        return iflowTechnicalName;
    }

    public String getIflowDisplayedName() {
        return iflowDisplayedName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public String getCalculatedXml() {
        return calculatedXml;
    }

    public void setCpiAgentId(String cpiAgentId) {
        this.cpiAgentId = cpiAgentId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setIflowTechnicalName(String iflowTechnicalName) {
        this.iflowTechnicalName = iflowTechnicalName;
    }

    public void setIflowDisplayedName(String iflowDisplayedName) {
        this.iflowDisplayedName = iflowDisplayedName;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    public void setCalculatedXml(String calculatedXml) {
        this.calculatedXml = calculatedXml;
    }

    @Override
    public String toString() {
        // Includes calculatedXml in full, so a log line built from this can be as long as that
        // document.
        return "MigrationRequest(" +
                "cpiAgentId=" + getCpiAgentId() +
                ", packageName=" + getPackageName() +
                ", iflowTechnicalName=" + getIflowTechnicalName() +
                ", iflowDisplayedName=" + getIflowDisplayedName() +
                ", archiveName=" + getArchiveName() +
                ", calculatedXml=" + getCalculatedXml() +
                ')';
    }
}
