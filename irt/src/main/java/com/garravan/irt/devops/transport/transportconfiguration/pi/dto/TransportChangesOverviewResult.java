/*
 * Gathers the per-item change overviews of a transport into one serializable list.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransportChangesOverviewResult implements Serializable {

    private List<TransportItemChangesOverviewResult> transportItemChangesOverviewResults;

    /**
     * Creates and stores an empty list on first access when none exists. The class has no setter,
     * so callers fill the returned list directly.
     */
    public List<TransportItemChangesOverviewResult> getTransportItemChangesOverviewResults() {
        if (transportItemChangesOverviewResults == null) {
            transportItemChangesOverviewResults = new ArrayList<>();
        }
        return transportItemChangesOverviewResults;
    }

}
