package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * New settings of every binary landscape of a composite landscape. With previewMode the changes
 * are only computed, not saved; reconfigureForcibly rebuilds the parameter mappings even when the
 * mapping rules are unchanged.
 */
@ToString
@NoArgsConstructor
public class UpdateCompositeLandscapeRequest {

    @Getter
    @Setter
    private String compositeLandscapeId;

    @Setter
    private List<UpdateBinaryLandscapeRequest> updateBinaryLandscapeRequests;

    @Getter
    @Setter
    private boolean previewMode;

    @Getter
    @Setter
    private boolean reconfigureForcibly;

    @Getter
    @Setter
    private String requestedBy;

    @Getter
    @Setter
    private String organizationId;

    /**
     * Never null: a null list is replaced by an empty one, which is kept.
     */
    public List<UpdateBinaryLandscapeRequest> getUpdateBinaryLandscapeRequests() {
        if (updateBinaryLandscapeRequests == null) {
            updateBinaryLandscapeRequests = new ArrayList<>();
        }
        return updateBinaryLandscapeRequests;
    }

    /**
     * Throws IllegalArgumentException listing every missing value.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "Composite landscape update request is not valid:\n"
        );
        validator.requireObjectIsNotNull(compositeLandscapeId, "Composite landscape id must be defined");
        validator.requireObjectIsNotNull(requestedBy, "Requested By must be defined");
        validator.requireObjectIsNotNull(organizationId, "Organization id must be defined");
        for (int ind = 0; ind < getUpdateBinaryLandscapeRequests().size(); ind++) {
            validator.requireObjectIsNotNull(
                getUpdateBinaryLandscapeRequests().get(ind).getLandscapeId(),
                String.format("Update binary landscape request with index %d is not valid: landscape id must be defined", ind)
            );
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
