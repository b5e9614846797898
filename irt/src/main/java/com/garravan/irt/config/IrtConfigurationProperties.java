/*
 * Binds the irt.* properties to Lombok-generated accessors and, once binding is done, falls back
 * to LOCAL_USERS when no logon mode was configured.
 */
package com.garravan.irt.config;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "irt")
public class IrtConfigurationProperties {

    private static final Logger log = LoggerFactory.getLogger(IrtConfigurationProperties.class);

    private LogonMode logonMode;
    private String frontEndUrl;
    private boolean ssoOverHttpAllowed = false;

    /**
     * Runs after the properties are bound, so an explicitly configured logon mode is never
     * overwritten.
     */
    @PostConstruct
    public void setDefaultValuesIfMissing() {
        if (null == logonMode) {
            log.debug("sso setting was not set, switching to default application mode: {}", LogonMode.LOCAL_USERS.name());
            logonMode = LogonMode.LOCAL_USERS;
        }
    }
}
