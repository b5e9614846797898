/*
 * In the production profile, reads application.yml from the classpath, flattens it into properties
 * and puts them ahead of every other property source, so its values win over any other source that
 * defines the same key.
 */
package com.garravan.irt.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;

@Configuration
@Profile("production")
public class ProductionConfig {

    /**
     * Runs as setter injection when this configuration bean is created, so beans that resolved
     * their properties earlier do not see these values. Any exception while building the source is
     * rethrown as a RuntimeException, which stops context startup.
     */
    @Autowired
    public void setConfigurableEnvironment(ConfigurableEnvironment env) {
        try {
            Resource resource = new ClassPathResource("application.yml");
            YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
            yaml.setResources(resource);
            env.getPropertySources().addFirst(
                new PropertiesPropertySource(resource.getFilename(), yaml.getObject())
            );
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
