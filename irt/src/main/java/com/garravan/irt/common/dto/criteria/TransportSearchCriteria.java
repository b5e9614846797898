/*
 * Holds optional filter values for looking up transports within one organization; the organization
 * id goes to the superclass and every other field may stay null. Instances come from the
 * one-argument constructor plus setters, from builder(organizationId), or from
 * copyTransportSearchCriteria, which clones an existing instance field by field.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TransportStatus;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Set;

@Getter
@Setter
@ToString
public class TransportSearchCriteria extends AbstractEntitySearchCriteria {

    private String name;
    private String groupId;
    private String batchId;
    private String externalId;
    private String landscapeId;
    private List<String> transportIds;
    private List<String> technicalTransportIds;
    private Set<TransportStatus> transportStatuses;
    /**
     * The boxed Booleans can be null, which gives a third "not set" state besides true and false;
     * no defaults are applied to them here.
     */
    private Boolean active;
    private Boolean useIntegratedTransportManagement;
    private Boolean lookupTransportsAutomatically;

    public TransportSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates a builder from this constructor but names its static factory hiddenBuilder,
     * so the public entry point is builder(String) below. toBuilder = true also generates an
     * instance toBuilder() that returns a builder pre-filled with this object's current values.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TransportSearchCriteria(String organizationId, String name, String groupId, String batchId,
        String externalId, String landscapeId, List<String> transportIds, List<String> technicalTransportIds,
        Set<TransportStatus> transportStatuses, Boolean active, Boolean useIntegratedTransportManagement,
        Boolean lookupTransportsAutomatically) {
        super(organizationId);
        this.name = name;
        this.groupId = groupId;
        this.batchId = batchId;
        this.externalId = externalId;
        this.landscapeId = landscapeId;
        this.transportIds = transportIds;
        this.technicalTransportIds = technicalTransportIds;
        this.transportStatuses = transportStatuses;
        this.active = active;
        this.useIntegratedTransportManagement = useIntegratedTransportManagement;
        this.lookupTransportsAutomatically = lookupTransportsAutomatically;
    }

    /**
     * Starts the builder with the organization id already set. For example,
     * builder("org1").name("x").build() yields criteria for org1 with only name filled and all
     * other filters null.
     */
    public static TransportSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Creates the copy through the one-argument constructor and moves each of the eleven subclass
     * fields across with setters. The lists and the set are assigned by reference, so the copy and
     * the original share them and changes to a collection's contents show in both. A null argument
     * throws a NullPointerException at the first getter call.
     */
    public static TransportSearchCriteria copyTransportSearchCriteria(TransportSearchCriteria oldTransportSearchCriteria) {
        TransportSearchCriteria newTransportSearchCriteria = new TransportSearchCriteria(oldTransportSearchCriteria.getOrganizationId());
        newTransportSearchCriteria.setName(oldTransportSearchCriteria.getName());
        newTransportSearchCriteria.setGroupId(oldTransportSearchCriteria.getGroupId());
        newTransportSearchCriteria.setBatchId(oldTransportSearchCriteria.getBatchId());
        newTransportSearchCriteria.setExternalId(oldTransportSearchCriteria.getExternalId());
        newTransportSearchCriteria.setLandscapeId(oldTransportSearchCriteria.getLandscapeId());
        newTransportSearchCriteria.setTransportIds(oldTransportSearchCriteria.getTransportIds());
        newTransportSearchCriteria.setTechnicalTransportIds(oldTransportSearchCriteria.getTechnicalTransportIds());
        newTransportSearchCriteria.setTransportStatuses(oldTransportSearchCriteria.getTransportStatuses());
        newTransportSearchCriteria.setActive(oldTransportSearchCriteria.getActive());
        newTransportSearchCriteria.setUseIntegratedTransportManagement(oldTransportSearchCriteria.getUseIntegratedTransportManagement());
        newTransportSearchCriteria.setLookupTransportsAutomatically(oldTransportSearchCriteria.getLookupTransportsAutomatically());
        return newTransportSearchCriteria;
    }

}
