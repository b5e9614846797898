/*
 * Holds the agentId, operation and name shared by every security content request. Subclasses
 * extend validate and supply the object type.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@ToString
public abstract class SecurityContentRequestDto implements Serializable {

    private String agentId;

    private Operation operation;

    private String name;

    /**
     * Subclasses call this through super.validate before adding their own checks; blank strings
     * fail just as null ones do.
     */
    public void validate(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(agentId, "agentId must be defined");
        validator.requireObjectIsNotNull(operation, "operation must be defined");
        validator.requireStringIsNotBlank(name, "name must be defined");
    }

    /**
     * Submission subclasses return a constant, while the deletion request returns its own field.
     */
    public abstract TrackedObjectType getObjectType();

    public enum Operation {
        CREATE,
        UPDATE,
        DELETE
    }
}
