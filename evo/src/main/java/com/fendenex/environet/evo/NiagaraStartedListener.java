/*
 * At web-application startup, gets the Spring context from the servlet context and hands it to the
 * login module. It then blocks until the Niagara server answers a ping. Each ping waits up to 5
 * seconds, and after a failed ping the thread sleeps 10 seconds before trying again. Startup
 * therefore stalls for as long as the server is down, unless the thread is interrupted.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Listener for context init.
 *
 */
public class NiagaraStartedListener implements ServletContextListener {

    public NiagaraStartedListener() {
        super();
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        EvoLogger.info("Initializing " + getClass().getName());
        // Each failed attempt costs up to 5000 ms of ping timeout plus 10000 ms of sleep, so
        // roughly 15 seconds per retry.
        int pingFrequencySeconds = 10;
        // Wait 5 seconds for a response from Niagara, then wait 10 seconds between retries.
        int niagaraConnectionTimeout = 5000;
        int pingFrequencyMS = pingFrequencySeconds * 1000;

        // The root Spring context must already be started when this runs, because the getBean call
        // below depends on it.
        ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
        // The login module gets the context before the wait loop, so it is set while the server is
        // still being polled.
        EnvironetLoginModule.setApplicationContext(applicationContext);

        NiagaraClient niagaraClient = applicationContext.getBean(NiagaraClient.class);
        EvoLogger.info(String.format("Verifying Niagara server '%s' is running.", niagaraClient.getNiagaraServerUrl()));
        while (!niagaraClient.isRunning(niagaraConnectionTimeout)) {
            EvoLogger.warning(String.format("Niagara server '%s' is not responding. Retrying in %d seconds.",
                                         niagaraClient.getNiagaraServerUrl(), pingFrequencySeconds));
            try {
                Thread.sleep(pingFrequencyMS);
            } catch (InterruptedException ie) {
                EvoLogger.warning(String.format("'%s' interrupted.", getClass().getName()));
                // An interrupt ends the retry loop, and startup carries on even though the server
                // has not answered.
                break;
            }
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Nothing to do.
    }
}
