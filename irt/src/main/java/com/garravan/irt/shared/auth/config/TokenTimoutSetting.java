/*
 * Holds two token time limits as nullable Integer values with Lombok-generated accessors.
 */
package com.garravan.irt.shared.auth.config;

import lombok.Data;

@Data
public class TokenTimoutSetting {

    private Integer maxValidityPeriod;

    private Integer maxInactivityPeriod;

}
