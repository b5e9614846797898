package com.garravan.irt.shared.auth.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Lifetime limits of sessions, in seconds, bound from irt.session-timeout properties, e.g.
 * irt.session-timeout.access-token.max-validity-period and
 * irt.session-timeout.access-token.max-inactivity-period.
 */
@Data
@ConfigurationProperties(prefix = "irt.session-timeout")
public class SessionTimeoutProperties {

    private TokenTimoutSetting accessToken = new TokenTimoutSetting();
}
