/*
 * Flattens a TrackedObject into webhook form. It copies the id, name, version and object type, and
 * takes the system id from the object's deserialized additional data.
 */
package com.garravan.irt.devops.webhook.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class WebhookTrackedObjectDto {

    private String garravanEntityId;

    private String name;

    private String version;

    private String systemId;

    private TrackedObjectType trackedObjectType;

    public WebhookTrackedObjectDto(TrackedObject trackedObject) {
        this.garravanEntityId = trackedObject.getId();
        this.name = trackedObject.getName();
        this.version = trackedObject.getVersion();
        // The tracked object and its deserialized additional data must both be non-null, or this
        // constructor throws a NullPointerException.
        this.systemId = trackedObject.getDeserializedAdditionalData().getSystemId();
        this.trackedObjectType = trackedObject.getObjectType();
    }
}
