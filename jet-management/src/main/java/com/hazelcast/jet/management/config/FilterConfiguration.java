/*
 * Registers the two injected filters for every request under /api/. The license filter gets order
 * 0 and the connected filter order 1, so the license filter runs first and the connected filter
 * only sees requests that the license filter passes down the chain.
 */
package com.hazelcast.jet.management.config;

import com.hazelcast.jet.management.filter.ConnectedFilter;
import com.hazelcast.jet.management.filter.LicenseFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class FilterConfiguration implements WebMvcConfigurer {

    @Autowired
    private ConnectedFilter connectedFilter;

    @Autowired
    private LicenseFilter licenseFilter;

    @Bean
    public FilterRegistrationBean connectedFilterRegistrationBean() {
        FilterRegistrationBean regBean = new FilterRegistrationBean();
        regBean.setFilter(connectedFilter);
        regBean.setOrder(1);
        // The pattern covers /api and everything below it, which is where ApiController's handlers
        // live; paths outside /api bypass both filters.
        regBean.addUrlPatterns("/api/*");
        return regBean;
    }

    @Bean
    public FilterRegistrationBean licenseFilterRegistrationBean() {
        FilterRegistrationBean regBean = new FilterRegistrationBean();
        regBean.setFilter(licenseFilter);
        regBean.setOrder(0);
        regBean.addUrlPatterns("/api/*");
        return regBean;
    }

}
