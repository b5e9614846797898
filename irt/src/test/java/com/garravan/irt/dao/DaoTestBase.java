package com.garravan.irt.dao;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.dao.config.MybatisMappersConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.transaction.annotation.Transactional;

/**
 * The data layer alone: the code's mapper configuration (MybatisMappersConfig with the DAO wrappers
 * it scans) and AuditService on a fresh PostgreSQL database that Liquibase fills with the changelog
 * at start. Every test runs in a transaction that is rolled back. The database is the system
 * property irt.dao.test.database (default irt_dao_test).
 */
@SpringBootTest(classes = DaoTestBase.DataLayer.class, properties = {
    "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/${irt.dao.test.database:irt_dao_test}",
    "spring.datasource.username=postgres",
    "spring.datasource.password="
})
@ContextConfiguration(initializers = DaoTestBase.FreshDatabase.class)
@Transactional
abstract class DaoTestBase {

    static final String DATABASE = System.getProperty("irt.dao.test.database", "irt_dao_test");
    /** Seeded by the changelog. */
    static final String ORGANIZATION = "00000000-0000-0000-0000-000000000001";
    static final String OTHER_ORGANIZATION = "00000000-0000-0000-0000-000000000002";

    @Configuration
    @Import({MybatisMappersConfig.class, AuditService.class})
    @ImportAutoConfiguration({
        DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class,
        TransactionAutoConfiguration.class, LiquibaseAutoConfiguration.class, MybatisAutoConfiguration.class
    })
    static class DataLayer {
    }

    /** Drops and creates the test database before the context (and Liquibase) starts. */
    static class FreshDatabase implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                 Statement statement = connection.createStatement()) {
                statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
                statement.execute("CREATE DATABASE " + DATABASE);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot create the database " + DATABASE, e);
            }
        }
    }
}
