/*
 * Pairs a communication channel id with a flag that records whether a change list was activated,
 * and exposes both through Lombok getters and setters.
 */
package com.garravan.irt.common.dto.migrationhelper;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateSpecialTestingScenarioResult {
    private CommunicationChannelID communicationChannelID;
    private boolean changeListWasActivated;

    /**
     * This is the only constructor, so both values must be supplied when the result is created.
     */
    public UpdateSpecialTestingScenarioResult(CommunicationChannelID communicationChannelID, boolean changeListWasActivated) {
        this.communicationChannelID = communicationChannelID;
        this.changeListWasActivated = changeListWasActivated;
    }
}
