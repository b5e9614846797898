/*
 * Builds the AppConfigService bean from the Spring Environment, the user mapper, the password
 * encoder and the bound IrtConfigurationProperties, and passes them to its constructor in that
 * order.
 */
package com.garravan.irt.config;

import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.service.configuration.AppConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The EnableConfigurationProperties annotation binds IrtConfigurationProperties from the
 * environment and registers it as a bean. That registration is what lets the fourth parameter of
 * appConfigService be injected.
 */
@Configuration
@EnableConfigurationProperties(IrtConfigurationProperties.class)
public class AppConfigBeanFactory {

    private static final Logger log = LoggerFactory.getLogger(AppConfigBeanFactory.class);

    @Bean
    public AppConfigService appConfigService(
        Environment env,
        UserMapper userMapper,
        PasswordEncoder passwordEncoder,
        IrtConfigurationProperties irtConfigProperties
    ) {
        return new AppConfigService(
            env,
            userMapper,
            passwordEncoder,
            irtConfigProperties
        );
    }
}
