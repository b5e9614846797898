/*
 * Offers subclasses a helper that sets a tracked object's additional data to carry only the
 * agent's system id.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

public abstract class TrackedObjectsFactory {

    protected static void setSystemIdToAdditionalData(TrackedObject trackedObject, Agent agent) {
        TrackedObject.AdditionalData additionalData = new TrackedObject.AdditionalData();
        additionalData.setSystemId(agent.getSystemId());
        trackedObject.setDeserializedAdditionalData(additionalData);
        // Serializes right away so the stored form matches the newly replaced additional data.
        trackedObject.serializeAdditionalData();
    }

}
