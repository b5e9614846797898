/*
 * Identifies one CPI object in a transport by its technical name, the technical name of its
 * package and its tracked object type. Objects that sit in no package keep a null package name.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.cpi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TransportedCpiObject extends TransportedObject {

    private String technicalName;
    /**
     * Stays null when the two-argument constructor is used, so callers must allow for a missing
     * package.
     */
    private String packageTechnicalName;
    private TrackedObjectType objectType;

    public TransportedCpiObject(String technicalName, String packageTechnicalName, TrackedObjectType objectType) {
        this.technicalName = technicalName;
        this.packageTechnicalName = packageTechnicalName;
        this.objectType = objectType;
    }

    /** An object that no package contains, such as a partner directory parameter or security content. */
    public TransportedCpiObject(String technicalName, TrackedObjectType objectType) {
        this(technicalName, null, objectType);
    }
}
