package com.garravan.irt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the irt service. Component scanning from this package finds every configuration class of
 * the service; the security configuration classes that carry no annotation of their own are
 * imported by {@link com.garravan.irt.config.security.WebSecurityConfig}.
 */
@SpringBootApplication
public class IrtApplication {

    public static void main(String[] args) {
        SpringApplication.run(IrtApplication.class, args);
    }
}
