/*
 * Exposes two JSON endpoints under /api/garravan-bot for a chat assistant, and both resolve the
 * caller's organization through UserService on each request. The config endpoint reads three
 * organization settings, fills defaults and normalizes the temperature before returning them. The
 * chat endpoint passes the request body and organization ID to GarravanBotService and returns the
 * OpenAiMessage it produces. Each result is wrapped in a ResponseDto, and only the chat endpoint
 * carries a @Secured role list.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.figafbot.GarravanBotChatRequest;
import com.garravan.irt.common.dto.figafbot.GarravanBotConfig;
import com.garravan.irt.common.dto.figafbot.OpenAiMessage;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.GarravanBotUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.PropertyService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.figafbot.GarravanBotService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/garravan-bot")
@RequiredArgsConstructor
public class GarravanBotController {

    private final GarravanBotService garravanBotService;

    private final PropertyService propertyService;

    private final UserService userService;

    @GetMapping(
        path = "/config",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConfig() {
        log.debug("GET /api/garravan-bot/config");
        // Only these three settings are loaded, and only for the caller's organization; a name
        // added to GarravanBotConfig must also be added to this list.
        List<Property> properties = propertyService.getByOrganizationIdAndNames(
            userService.retrieveOrganizationId(),
            Arrays.asList(
                "enableGarravanBot",
                "openAiDefaultModel",
                "openAiDefaultTemperature"
            )
        );
        // Turns the loaded properties into a name-to-value map, so later steps look settings up by
        // the names listed above.
        Map<String, Object> propertyMap = Property.toObjectMap(properties);
        // Defaults must be filled in before the casts below, so that a setting the organization
        // never saved still reaches GarravanBotConfig.
        GarravanBotUtils.enrichPropertiesWithDefaultValues(propertyMap);

        // the temperature may be stored either as a number or as text
        Object openAiDefaultTemperature = propertyMap.get("openAiDefaultTemperature");
        // Stays null when the temperature is absent or has another type, such as an Integer, and
        // then reaches the config as null.
        Double openAiDefaultTemperatureValue = null;
        if (openAiDefaultTemperature instanceof Double) {
            openAiDefaultTemperatureValue = (Double) openAiDefaultTemperature;
        } else if (openAiDefaultTemperature instanceof String) {
            // Text such as "0.7" becomes 0.7, while non-numeric text makes Double.valueOf throw
            // NumberFormatException and fails the request.
            openAiDefaultTemperatureValue = Double.valueOf((String) openAiDefaultTemperature);
        }

        // These casts throw ClassCastException if a stored value has another type, for example
        // "enableGarravanBot" held as text.
        GarravanBotConfig garravanBotConfig = new GarravanBotConfig(
            (Boolean) propertyMap.get("enableGarravanBot"),
            (String) propertyMap.get("openAiDefaultModel"),
            openAiDefaultTemperatureValue
        );

        return ResponseDto.create().data(garravanBotConfig);
    }

    @PostMapping(
        path = "/chat",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTConfigurator",
        "ROLE_IRTDevOpsConfigurator",
        "ROLE_IRTManager"
    })
    public ResponseDto sendRequestToOpenAi(@RequestBody GarravanBotChatRequest garravanBotChatRequest) {
        // The whole request body is written to the debug log.
        log.debug("POST /api/garravan-bot/chat. Request body: {}", garravanBotChatRequest);
        // The organization ID is looked up from the current user, not taken from the request body,
        // and is passed beside the request.
        OpenAiMessage openAiMessage = garravanBotService.sendRequestToOpenAi(
            garravanBotChatRequest,
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(openAiMessage);
    }
}
