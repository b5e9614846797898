/*
 * Groups one source integration object with a list of target integration objects and a list of
 * tickets. Lombok supplies getters, setters and toString, and the fields have package-private
 * access.
 */
package com.garravan.irt.common.model.release;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Ticket;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class ReleaseIntegrationScenario {

    IntegrationObject sourceIntegrationObject;
    List<IntegrationObject> targetIntegrationObjects;
    List<Ticket> tickets;

    public ReleaseIntegrationScenario() {

    }

    /**
     * Stores the given list references directly. The no-argument constructor instead leaves all
     * three fields null.
     */
    public ReleaseIntegrationScenario(
        IntegrationObject sourceIntegrationObject,
        List<IntegrationObject> targetIntegrationObjects,
        List<Ticket> tickets
    ) {
        this.sourceIntegrationObject = sourceIntegrationObject;
        this.targetIntegrationObjects = targetIntegrationObjects;
        this.tickets = tickets;
    }
}
