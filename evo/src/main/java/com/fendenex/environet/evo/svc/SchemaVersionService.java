/*
 * Reads and writes the single version string in the schema_version table, each call in its own
 * transaction through HibernateTransactionManager. Reading falls back to INSTALL_VERSION when the
 * table has no row or holds a null value. Writing updates every row and inserts one only when
 * nothing was updated.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The version of the Java updates applied to the database, kept in the one-row table
 * schema_version ("0" on a fresh install).
 */
@Service
public class SchemaVersionService {

    static final String INSTALL_VERSION = "0";

    public String getSchemaVersion() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            @SuppressWarnings("unchecked")
            List<Object> versions = em.createNativeQuery("SELECT version FROM schema_version").getResultList();
            return versions.isEmpty() || versions.get(0) == null ? INSTALL_VERSION : versions.get(0).toString();
        });
    }

    public void updateSchemaVersion(String version) {
        HibernateTransactionManager.execute(em -> {
            int updated = em.createNativeQuery("UPDATE schema_version SET version = ?1").setParameter(1, version).executeUpdate();
            // Zero updated rows means the table was empty, so the first write creates the row.
            if (updated == 0) {
                em.createNativeQuery("INSERT INTO schema_version (version) VALUES (?1)").setParameter(1, version).executeUpdate();
            }
        });
    }
}
