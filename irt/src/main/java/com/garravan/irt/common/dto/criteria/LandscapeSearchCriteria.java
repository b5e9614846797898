/*
 * Holds the filters for a landscape search within one organization. It can be filled with setters
 * after the one-argument constructor, or with a Lombok builder whose public entry,
 * builder(organizationId), sets the organization id before the other fields. Equality and hash
 * code take in the superclass fields as well as the fields declared here.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class LandscapeSearchCriteria extends AbstractEntitySearchCriteria {
    private List<String> landscapeIds;
    private List<String> compositeLandscapeIds;
    private List<Platform> platforms;
    private String name;
    private String agentId;
    /**
     * Boxed, so null means not set. A builder that never sets it leaves it null, while the
     * primitive flags below start as false.
     */
    private Boolean binaryLandscape;

    private boolean excludeLandscapesWithIntegratedTransportManagement;

    private boolean compositeLandscapeIdIsNotEmpty;

    private boolean initAgentProperties;

    private Boolean enableReplication;

    private String sourceAgentId;

    public LandscapeSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The generated builder method is renamed hiddenBuilder so that callers go through
     * builder(organizationId). With toBuilder, the organization id is read back through
     * getOrganizationId, because the field is held by the superclass.
     */
    @Builder(builderClassName = "LandscapeSearchCriteriaBuilder", builderMethodName = "hiddenBuilder", toBuilder = true)
    public LandscapeSearchCriteria(@Builder.ObtainVia(method = "getOrganizationId") String organizationId,
            List<String> landscapeIds, List<String> compositeLandscapeIds,
            String name, String agentId, List<Platform> platforms, Boolean binaryLandscape,
            boolean excludeLandscapesWithIntegratedTransportManagement, boolean compositeLandscapeIdIsNotEmpty,
            boolean initAgentProperties, Boolean enableReplication, String sourceAgentId) {
        super(organizationId);
        this.landscapeIds = landscapeIds;
        this.compositeLandscapeIds = compositeLandscapeIds;
        this.name = name;
        this.agentId = agentId;
        this.platforms = platforms;
        this.binaryLandscape = binaryLandscape;
        this.excludeLandscapesWithIntegratedTransportManagement = excludeLandscapesWithIntegratedTransportManagement;
        this.compositeLandscapeIdIsNotEmpty = compositeLandscapeIdIsNotEmpty;
        this.initAgentProperties = initAgentProperties;
        this.enableReplication = enableReplication;
        this.sourceAgentId = sourceAgentId;
    }

    public static LandscapeSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
