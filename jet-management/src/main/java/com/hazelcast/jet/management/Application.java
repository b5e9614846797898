/*
 * Starts the management web application with Spring Boot, excluding Hazelcast auto-configuration
 * so Spring Boot does not build a Hazelcast instance of its own. Port 8081 is only a default
 * property, and a --server.port argument on the command line takes precedence over it.
 */
package com.hazelcast.jet.management;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication(exclude = {HazelcastAutoConfiguration.class})
@ComponentScan
@ServletComponentScan
public class Application extends SpringBootServletInitializer {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(Application.class);
        app.setDefaultProperties(Collections.singletonMap("server.port", "8081"));
        app.setAddCommandLineProperties(true);
        app.run(args);
    }
}
