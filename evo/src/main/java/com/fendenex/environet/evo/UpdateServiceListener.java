package com.fendenex.environet.evo;

import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.svc.UpdateService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Brings the database and files up to the application's version when the web application starts.
 */
public class UpdateServiceListener implements ServletContextListener {

    /** The version of this build of the application. */
    public static final String CURRENT_VERSION = "1.4.2";

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
        if (context == null) {
            EvoLogger.severe("Update service: no application context; updates not run.");
            return;
        }
        try {
            setNiagaraAdmin(context.getBean(ConfigurationService.class));
            context.getBean(UpdateService.class).performUpdates(CURRENT_VERSION);
        } catch (Exception e) {
            EvoLogger.severe("Update service failed: " + e.getMessage(), e);
        }
    }

    /**
     * The update scripts and the scheduled reports log in to Niagara as the admin of the
     * configuration row; the settings niagaraAdminUserName and niagaraAdminPassword, when given, set it.
     */
    private static void setNiagaraAdmin(ConfigurationService configurationService) {
        String userName = JndiService.lookup("evo/niagaraAdminUserName", "evo.niagaraAdminUserName");
        ConfigurationDto configuration = configurationService.getConfiguration();
        if (userName != null && configuration != null) {
            configuration.setNiagaraAdminUserName(userName);
            configuration.setNiagaraAdminPassword(JndiService.lookup("evo/niagaraAdminPassword", "evo.niagaraAdminPassword"));
            configurationService.updateConfiguration(configuration);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }
}
