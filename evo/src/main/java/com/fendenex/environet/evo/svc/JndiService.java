package com.fendenex.environet.evo.svc;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Settings of the installation, read from the container's JNDI environment (java:comp/env/...),
 * or from system properties of the same name when the environment has none.
 */
public final class JndiService {

    private static final String ENV_PREFIX = "java:comp/env/";

    /** Folder of the files the application stores (device templates, images, reports). */
    public static final String FILE_STORE_LOCATION = lookup("evo/fileStoreLocation", "evo.fileStoreLocation");
    /** Folder of the backup archives. */
    public static final String BACKUPS_LOCATION = lookup("evo/backupsLocation", "evo.backupsLocation");
    /** Style sheet of the rendered charts; null when charts render with inline styles. */
    public static final String CSS_LOCATION = lookup("evo/cssLocation", "evo.cssLocation");

    private JndiService() {
    }

    /** The JNDI environment entry, else the system property, else null. */
    public static String lookup(String jndiName, String propertyName) {
        try {
            Object value = new InitialContext().lookup(ENV_PREFIX + jndiName);
            if (value != null) {
                return value.toString();
            }
        } catch (NamingException | RuntimeException e) {
            // no JNDI environment or no entry: fall back to the system property
        }
        return System.getProperty(propertyName);
    }
}
