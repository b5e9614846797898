/*
 * Serializable Lombok value object carrying a tracked object's type, name and group id, built
 * through the builder or either constructor.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatedObjectInfo implements Serializable {

    private TrackedObjectType objectType;
    private String objectName;
    private String objectGroupId;

}
