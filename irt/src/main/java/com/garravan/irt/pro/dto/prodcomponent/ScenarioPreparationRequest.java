/*
 * Bundles a list of scenario update requests with the set of agent ids to synchronize.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScenarioPreparationRequest implements Serializable {

    /**
     * Both fields start empty, so the getters return a usable collection unless a setter replaced
     * it with null; the HashSet drops duplicate agent ids.
     */
    private List<ScenarioUpdateRequest> requests = new ArrayList<>();
    private Set<String> agentIdsToSynchronize = new HashSet<>();

    public List<ScenarioUpdateRequest> getRequests() {
        return requests;
    }

    public Set<String> getAgentIdsToSynchronize() {
        return agentIdsToSynchronize;
    }

    public void setRequests(List<ScenarioUpdateRequest> requests) {
        this.requests = requests;
    }

    public void setAgentIdsToSynchronize(Set<String> agentIdsToSynchronize) {
        this.agentIdsToSynchronize = agentIdsToSynchronize;
    }

}
