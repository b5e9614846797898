/*
 * Describes a request to delete security content. Unlike submissions, its object type is a
 * settable field rather than fixed by the subclass.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SecureContentDeletionRequestDto extends SecurityContentRequestDto {

    private TrackedObjectType objectType;

    @Override
    public void validate(Validator<IllegalArgumentException> validator) {
        super.validate(validator);
        // A null objectType is reported here because getObjectType simply returns this field.
        validator.requireObjectIsNotNull(objectType, "objectType must be defined");
    }
}
