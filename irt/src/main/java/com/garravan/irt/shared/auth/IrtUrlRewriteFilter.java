/*
 * Feeds the rewrite filter its rules from an injected Spring Resource, such as the classpath
 * location named by URL_REWRITE_CONFIG_LOCATION, by overriding the filter's loading step.
 */
package com.garravan.irt.shared.auth;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.tuckey.web.filters.urlrewrite.Conf;
import org.tuckey.web.filters.urlrewrite.UrlRewriteFilter;

/**
 * Loads the URL rewrite configuration from a Spring resource.
 */
public class IrtUrlRewriteFilter extends UrlRewriteFilter {

    private static final Logger log = LoggerFactory.getLogger(IrtUrlRewriteFilter.class);

    public static final String URL_REWRITE_CONFIG_LOCATION = "classpath:/urlrewrite.xml";

    private final Resource urlRewriteConfigResource;

    public IrtUrlRewriteFilter(final Resource urlRewriteConfigResource) {
        this.urlRewriteConfigResource = urlRewriteConfigResource;
    }

    /**
     * Parses the stream into a Conf, using the resource's file name as its identifier, and hands
     * it to the parent's checkConf. The stream is closed once parsing ends, and a read failure
     * surfaces as a ServletException.
     */
    @Override
    protected void loadUrlRewriter(FilterConfig filterConfig) throws ServletException {
        try (InputStream configStream = this.urlRewriteConfigResource.getInputStream()) {
            Conf conf = new Conf(
                filterConfig.getServletContext(),
                configStream,
                this.urlRewriteConfigResource.getFilename(),
                ""
            );
            this.checkConf(conf);
        } catch (IOException ex) {
            throw new ServletException("Unable to load URL-rewrite configuration file from " + URL_REWRITE_CONFIG_LOCATION, ex);
        }
    }
}
