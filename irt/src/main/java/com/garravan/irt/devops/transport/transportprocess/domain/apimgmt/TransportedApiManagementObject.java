/*
 * Holds the name and tracked object type of one API management object that takes part in a
 * transport; the constructor sets both values and setters can replace them later.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.apimgmt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TransportedApiManagementObject extends TransportedObject {

    private String apiManagementObjectName;
    private TrackedObjectType objectType;

    public TransportedApiManagementObject(String apiManagementObjectName, TrackedObjectType objectType) {
        this.apiManagementObjectName = apiManagementObjectName;
        this.objectType = objectType;
    }
}
