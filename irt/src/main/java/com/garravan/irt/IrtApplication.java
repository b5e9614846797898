package com.garravan.irt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the irt service. Component scanning from this package finds every configuration class of
 * the service; the security configuration classes that carry no annotation of their own are
 * imported by {@link com.garravan.irt.config.security.WebSecurityConfig}. The scan covers all of
 * com.garravan, so that the client library's components (e.g. PartnerDirectoryClient), which the
 * service injects without bean methods, are found too.
 */
@SpringBootApplication(scanBasePackages = "com.garravan")
public class IrtApplication {

    public static void main(String[] args) {
        SpringApplication.run(IrtApplication.class, args);
    }
}
