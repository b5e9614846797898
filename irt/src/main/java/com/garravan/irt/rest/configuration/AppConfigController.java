/*
 * Exposes a public GET endpoint under /api/public/configuration/ that returns the feature settings
 * built by AppConfigService, serialized to JSON from an AppConfigDto.
 */
package com.garravan.irt.rest.configuration;

import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@SuppressWarnings("unused")
@RestController
@RequestMapping("/api/public/configuration/")
public class AppConfigController {

	private final AppConfigService configurationService;

	public AppConfigController(final AppConfigService configurationService) {
		this.configurationService = configurationService;
	}

	/**
	 * Delegates entirely to the service; the controller adds no state or checks of its own.
	 */
	@GetMapping(value = "/features", produces = APPLICATION_JSON_VALUE)
	public AppConfigDto getEnabledFeatures() {
		return configurationService.getFeaturesState();
	}
}
