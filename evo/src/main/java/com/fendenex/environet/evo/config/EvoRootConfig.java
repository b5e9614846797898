package com.fendenex.environet.evo.config;

import com.fendenex.environet.evo.CachingConfig;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.svc.JdbcService;
import com.fendenex.environet.evo.user.svc.UserService;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.Persistence;
import javax.servlet.ServletContext;

import org.hibernate.cfg.AvailableSettings;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.context.ServletContextAware;

/**
 * Root configuration of the web application's Spring context (named in web.xml): every component
 * of com.fendenex, and CachingConfig. The persistence unit "evo" gets the c3p0 pool of JdbcService,
 * and UserService, which keeps the users' web sessions, is registered as session listener.
 */
@Configuration
@ComponentScan("com.fendenex")
@Import(CachingConfig.class)
public class EvoRootConfig implements ServletContextAware {

    private final UserService userService;

    public EvoRootConfig(UserService userService) {
        this.userService = userService;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        servletContext.addListener(userService);
    }

    @PostConstruct
    public void startPersistence() {
        HibernateTransactionManager.setEntityManagerFactory(Persistence.createEntityManagerFactory(
                HibernateTransactionManager.PERSISTENCE_UNIT,
                Map.of(AvailableSettings.JPA_NON_JTA_DATASOURCE, JdbcService.getDbContext())));
    }

    @PreDestroy
    public void stopPersistence() {
        HibernateTransactionManager.shutdown();
        JdbcService.getDbContext().close();
    }
}
