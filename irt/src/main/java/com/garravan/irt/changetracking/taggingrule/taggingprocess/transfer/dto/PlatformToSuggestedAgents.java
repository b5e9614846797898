/*
 * Pairs one platform with the system ids of the agents suggested for it, as sent alongside
 * exported tagging rules.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.garravan.irt.common.model.enumeration.Platform;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
public class PlatformToSuggestedAgents implements Serializable {

    private Platform platform;
    private List<String> agentSystemIds;
}
