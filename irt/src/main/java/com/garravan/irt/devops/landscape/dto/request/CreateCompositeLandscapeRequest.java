/*
 * Carries the data needed to create a composite landscape from binary landscape requests, and
 * checks it before use. validate runs every check through one Validator and calls
 * throwIfAtLeastOneErrorRegistered only after the last check, so all the checks run before that
 * call. Each nested binary request must name the same platform as the composite request.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CreateCompositeLandscapeRequest {

    @Getter
    @Setter
    private Platform platform;

    /**
     * No Lombok getter is generated for this field; the hand-written getter below replaces null
     * with an empty list.
     */
    @Setter
    private List<CreateBinaryLandscapeRequest> createBinaryLandscapeRequests;

    @Getter
    @Setter
    @Builder.Default
    private boolean previewMode = false;

    @Getter
    @Setter
    private String newCompositeLandscapeId;

    @Getter
    @Setter
    private String requestedBy;

    @Getter
    @Setter
    private String organizationId;

    /**
     * Replaces a null list with a new ArrayList stored in the field and returns the live list, so
     * callers can add to it. validate relies on this to loop without a null check when no binary
     * requests were given.
     */
    public List<CreateBinaryLandscapeRequest> getCreateBinaryLandscapeRequests() {
        if (createBinaryLandscapeRequests == null) {
            createBinaryLandscapeRequests = new ArrayList<>();
        }
        return createBinaryLandscapeRequests;
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "Composite landscape creation request is not valid:\n"
        );
        validator.requireObjectIsNotNull(newCompositeLandscapeId, "Composite landscape id must be defined");
        validator.requireObjectIsNotNull(requestedBy, "Requested By must be defined");
        validator.requireObjectIsNotNull(organizationId, "Organization id must be defined");

        validator.requireObjectIsNotNull(platform, "Platform must be defined");
        // A PRO composite is rejected; any other non-null platform passes this check.
        validator.requireObjectMatchesCriteria(
            platform,
            platform -> !Platform.PRO.equals(platform),
            "Platform PRO is not supported at the moment in the current functionality"
        );

        for (int ind = 0; ind < getCreateBinaryLandscapeRequests().size(); ind++) {
            CreateBinaryLandscapeRequest createBinaryLandscapeRequest = getCreateBinaryLandscapeRequests().get(ind);
            validator.requireObjectIsNotNull(
                createBinaryLandscapeRequest.getPlatform(),
                String.format(
                    "Create binary landscape request with index %d is not valid: platform must be defined",
                    ind
                )
            );

            // Objects.equals makes a nested request with a null platform fail this check too when
            // the composite platform is set, so such an entry is reported by both checks.
            validator.requireObjectMatchesCriteria(
                createBinaryLandscapeRequest.getPlatform(),
                innerRequestPlatform -> Objects.equals(innerRequestPlatform, platform),
                String.format(
                    "Create binary landscape request with index %d is not valid: defined platform %s doesn't match composite landscape platform %s",
                    ind,
                    createBinaryLandscapeRequest.getPlatform(),
                    platform
                )
            );
        }

        validator.throwIfAtLeastOneErrorRegistered();
    }
}
