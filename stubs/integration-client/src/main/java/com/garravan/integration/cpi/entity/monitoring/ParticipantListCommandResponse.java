// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.monitoring;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ParticipantListCommandResponse {

    private ParticipantInformation participantInformation;

    @Data
    @NoArgsConstructor
    public static class ParticipantInformation {
        private java.util.List<ParticipantListCommandNodes> nodes = new java.util.ArrayList<>();
    }
}
