/*
 * Publishes the OpenAPI description for the public API: a title and version, one OAuth2 scheme
 * using the client-credentials flow, and a document-wide security requirement that names that
 * scheme. The scheme's token URL is relative, and its scopes come from the fixed list in scopes(),
 * each with an empty description.
 */
package com.garravan.irt.config;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiConfig {

    private String serverUrl;

    /**
     * report.url has no default here, so the context fails to start if that property cannot be
     * resolved.
     */
    public OpenApiConfig(@Value("${report.url}") String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Bean
    public OpenAPI customOpenAPI() {
        // The name "oauth2" in the security requirement must match the key given to
        // addSecuritySchemes, or the requirement would point at no scheme. Under the OpenAPI
        // rules, the relative "/oauth/token" is resolved against the server URL that the document
        // describes.
        return new OpenAPI()
                .info(new Info().title("Garravan Tool Public API").version("1.0"))
                .addSecurityItem(new SecurityRequirement().addList("oauth2"))
                .components(new Components()
                        .addSecuritySchemes("oauth2",
                                new SecurityScheme()
                                        .type(SecurityScheme.Type.OAUTH2)
                                        .flows(new OAuthFlows()
                                                .clientCredentials(
                                                        new OAuthFlow()
                                                                .tokenUrl("/oauth/token")
                                                                .scopes(scopes())))));
    }

    /**
     * Builds a new Scopes map on each call. Because Scopes is a LinkedHashMap, scopes keep the
     * order listed, and a repeated scope name would replace the earlier entry. Each key is a scope
     * name, and each empty string is its description.
     */
    private Scopes scopes() {
        return new Scopes()
                .addString("agent:read", "")
                .addString("agent:manage", "")
                .addString("download", "")
                .addString("int-object:read", "")
                .addString("int-object.module:manage", "")
                .addString("int-object.config:write", "")
                .addString("message:read", "")
                .addString("polling:manage", "")
                .addString("recording:read", "")
                .addString("recording:manage", "")
                .addString("test-case:read", "")
                .addString("test-case:create", "")
                .addString("test-case:update", "")
                .addString("test-case:clean", "")
                .addString("test-case:delete", "")
                .addString("test-case:run", "")
                .addString("test-suite:read", "")
                .addString("test-suite:run", "")
                .addString("test-suite-run:read", "")
                .addString("test-run:read", "")
                .addString("ticket:read", "")
                .addString("ticket:run", "")
                .addString("ticket:import", "")
                .addString("ticket:create", "")
                .addString("transport:read", "")
                .addString("transport:approval", "")
                .addString("transport:execution", "")
                .addString("ctt:sync", "")
                .addString("send-messages", "")
                .addString("idp:sign", "");
    }
}
