/*
 * Request to create an agent from only a system id and a URL.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class CreateAgentWithMinimalConfigurationRequest {

    private String systemId;
    private String url;

}
