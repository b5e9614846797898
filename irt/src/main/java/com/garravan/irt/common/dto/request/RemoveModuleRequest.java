/*
 * Names an agent and a list of ids to remove. By default, channels with passwords are not updated
 * and the changelist is activated.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RemoveModuleRequest {

    private String agentId;
    private List<String> icoIds;

    private boolean updateChannelsWithPassword = false;

    private boolean activateChangelist = true;

}
