/*
 * Holds application settings as a JPA row in the configuration table, with Lombok generating the
 * accessors. The Niagara admin password accessors are written by hand so the stored value stays
 * Base64-encoded. The id defaults to 1, so every newly built entity maps to the same row unless
 * the id is changed.
 */
package com.fendenex.environet.evo.admin.data.entity;

import com.fendenex.environet.evo.metadata.svc.UnitConversion;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;

@Entity
@Table(name = "configuration")
@Data
public class ConfigurationEntity {
    @Id
    private long id = 1;

    private String systemName;

    private boolean isAdminPasswordSet;

    private boolean isSchedulerEnabled;

    private int schedulerThreadCount;

    private int schedulerShutdownTimeout;

    private String niagaraServersRetrieve;

    private String niagaraServersUpdate;

    private String niagaraAdminUserName;

    // Stored Base64-encoded; the accessors encode and decode it.
    private String niagaraAdminPassword;

    private boolean isJobManagerEnabled;

    private int jobManagerThreadCount;

    private int jobManagerShutdownTimeout;

    /**
     * Stored by constant name, so reordering UnitConversion is harmless but renaming a constant
     * leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private UnitConversion unitConversion;

    public String getNiagaraAdminPassword() {
        if (niagaraAdminPassword == null) {
            return null;
        }

        // Null maps to null in both accessors. Otherwise a stored "YWI=" comes back as "ab". Both
        // directions use the platform default charset, so values round-trip only under the same
        // default.
        return new String(Base64.decodeBase64(niagaraAdminPassword));
    }

    public void setNiagaraAdminPassword(String niagaraAdminPassword) {
        if (niagaraAdminPassword == null) {
            this.niagaraAdminPassword = null;
        } else {
            this.niagaraAdminPassword = Base64.encodeBase64String(niagaraAdminPassword.getBytes());
        }
    }
}
