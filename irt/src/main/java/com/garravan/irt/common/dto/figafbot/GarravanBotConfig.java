package com.garravan.irt.common.dto.figafbot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The bot settings of an organization as the UI reads them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GarravanBotConfig {

    private Boolean enableGarravanBot;

    private String openAiDefaultModel;

    private Double openAiDefaultTemperature;
}
