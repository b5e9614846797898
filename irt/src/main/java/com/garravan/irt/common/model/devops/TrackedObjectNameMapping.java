/*
 * Persistent entity recording one tracked object's name and type for a landscape item. It links
 * that record through correlation and group ids, and marks it as the source or the target side.
 * Lombok generates the accessors, builder and constructors. Lombok's equals also covers the
 * superclass fields.
 */
package com.garravan.irt.common.model.devops;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@NoArgsConstructor
@Builder(toBuilder = true)
@AllArgsConstructor
public class TrackedObjectNameMapping extends AbstractEntity {

    private String organizationId;
    private String correlationId;
    private String globalCorrelationId;
    private String landscapeItemId;
    private String trackedObjectGroupId;
    private boolean source;
    private boolean relatedObjectDeleted;
    private TrackedObjectType objectType;
    private String objectName;

    @JsonIgnore
    public boolean isTarget() {
        return !source;
    }

}
