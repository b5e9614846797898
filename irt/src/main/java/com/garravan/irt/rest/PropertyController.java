/*
 * Reads and writes organization-scoped properties through PropertyService, with the organization
 * always taken from the current user. The list endpoint returns only the names in
 * Constants.TEST_SYSTEM_PROPERTIES, as a map, plus a configuration flag, and a single property can
 * be read by name. Writes and deletes are limited to the admin and application manager roles, and
 * a write sends the organization id to the direct:propertiesUpdateNotifier Camel endpoint after
 * the new values are stored.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.Constants;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.PropertyService;
import com.garravan.irt.service.UserService;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping({"/api/properties"})
public class PropertyController {

    // Set from configuration and false when irt.cloud-connector.use-for-smtp-integration is
    // absent; it is global rather than per organization and is only echoed to clients.
    @Value("${irt.cloud-connector.use-for-smtp-integration:false}")
    private boolean useCloudConnectorForSmtpIntegration;

    private final PropertyService propertyService;

    private final ProducerTemplate producerTemplate;

    private final UserService userService;

    @GetMapping(produces = {"application/json;charset=UTF-8"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestSystemProperties() {
        log.debug("GET /api/properties");
        // Filtering by the fixed name list means stored properties outside
        // Constants.TEST_SYSTEM_PROPERTIES are never returned by this endpoint.
        List<Property> testSystemProperties = this.propertyService.getByOrganizationIdAndNames(this.userService.retrieveOrganizationId(), Constants.TEST_SYSTEM_PROPERTIES);
        return ResponseDto.create()
            .data(Property.toObjectMap(testSystemProperties))
            .customProperty("useCloudConnectorForSmtpIntegration", useCloudConnectorForSmtpIntegration);
    }

    @GetMapping(path = "/{propertyName}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPropertyByName(
        @PathVariable(value = "propertyName") String propertyName
    ) {
        log.debug("GET /api/properties/{}", propertyName);
        // Unlike the list endpoint, any name can be read here, not only the test system property
        // names.
        Property property = this.propertyService.getByOrganizationIdAndName(this.userService.retrieveOrganizationId(), propertyName);
        return ResponseDto.create().data(property);
    }

    @PostMapping(produces = {"application/json;charset=UTF-8"}, consumes = {"application/json;charset=UTF-8"})
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addOrUpdateProperties(@RequestBody Map<String, String> properties) {
        log.debug("POST /api/properties");
        this.propertyService.addOrUpdate(this.userService.retrieveOrganizationId(), properties);
        String organizationId = this.userService.retrieveOrganizationId();
        log.debug("organizationId = {}", organizationId);
        // Sent after addOrUpdate so receivers of the notification read the stored values; with
        // Camel's direct component the route runs in this request thread before the response is
        // returned.
        this.producerTemplate.sendBody("direct:propertiesUpdateNotifier", organizationId);
        return ResponseDto.create().message("Properties were successfully added/updated");
    }

    @DeleteMapping(produces = {"application/json;charset=UTF-8"})
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteProperties(@RequestBody List<String> names) {
        log.debug("DELETE /api/properties");
        // Names are passed to the service as received; this controller does no existence check.
        this.propertyService.deleteByNames(this.userService.retrieveOrganizationId(), names);
        return ResponseDto.create().message("Properties were successfully deleted");
    }

    public PropertyController(final PropertyService propertyService, final ProducerTemplate producerTemplate, final UserService userService) {
        this.propertyService = propertyService;
        this.producerTemplate = producerTemplate;
        this.userService = userService;
    }
}
