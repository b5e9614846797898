package com.fendenex.environet.evo.svc;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;

/**
 * The pooled connection to the application's MariaDB database. The JDBC URL, user and password
 * come from the settings evo/jdbcUrl, evo/jdbcUser and evo/jdbcPassword (see JndiService).
 */
public final class JdbcService {

    private static final String DEFAULT_URL = "jdbc:mariadb://127.0.0.1:3306/evo";
    private static ComboPooledDataSource dataSource;

    private JdbcService() {
    }

    public static synchronized ComboPooledDataSource getDbContext() {
        if (dataSource == null) {
            String url = JndiService.lookup("evo/jdbcUrl", "evo.jdbcUrl");
            String user = JndiService.lookup("evo/jdbcUser", "evo.jdbcUser");
            String password = JndiService.lookup("evo/jdbcPassword", "evo.jdbcPassword");
            ComboPooledDataSource pool = new ComboPooledDataSource();
            try {
                pool.setDriverClass("org.mariadb.jdbc.Driver");
            } catch (PropertyVetoException e) {
                throw new IllegalStateException("MariaDB JDBC driver not available", e);
            }
            pool.setJdbcUrl(url != null ? url : DEFAULT_URL);
            pool.setUser(user != null ? user : "root");
            pool.setPassword(password != null ? password : "");
            dataSource = pool;
        }
        return dataSource;
    }

    /** The database name: the path of the JDBC URL, without its parameters. */
    public static String getDatabaseName() {
        String url = getDbContext().getJdbcUrl();
        String path = url.substring(url.lastIndexOf('/') + 1);
        int query = path.indexOf('?');
        return query >= 0 ? path.substring(0, query) : path;
    }
}
