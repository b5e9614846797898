// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.transportInfo;

import java.util.Date;

/** Who created, exported and imported a transport, and when. */
public class TpAdminInfo {

    private final Date creationDate;
    private final String creationUser;
    private final Date exportDate;
    private final String exportUser;
    private final Date importDate;
    private final String importUser;
    private final Boolean anonymized;

    public TpAdminInfo(Date creationDate, String creationUser, Date exportDate, String exportUser,
                       Date importDate, String importUser, Boolean anonymized) {
        this.creationDate = creationDate;
        this.creationUser = creationUser;
        this.exportDate = exportDate;
        this.exportUser = exportUser;
        this.importDate = importDate;
        this.importUser = importUser;
        this.anonymized = anonymized;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getCreationUser() {
        return creationUser;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public String getExportUser() {
        return exportUser;
    }

    public Date getImportDate() {
        return importDate;
    }

    public String getImportUser() {
        return importUser;
    }

    public Boolean getAnonymized() {
        return anonymized;
    }
}
