package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An integrated configuration, named by its sender party, component and interface and its receiver
 * party and component, joined with "|".
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ICOObject extends ProObject {

    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;

    /**
     * Repository objects this object refers to that are to be synchronized with it.
     */
    private Set<ESRepositoryObject> linkedObjectsToSynchronize;

    public ICOObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                     String readObjectParameters, Set<String> linkedObjects,
                     String senderParty, String senderComponent, String interfaceName, String interfaceNamespace, String receiverParty, String receiverComponent,
                     Set<ESRepositoryObject> linkedObjectsToSynchronize) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;
        this.linkedObjectsToSynchronize = linkedObjectsToSynchronize;
    }

    @Override
    public String getName() {
        return buildName(senderParty, senderComponent, interfaceName, interfaceNamespace, receiverParty, receiverComponent);
    }

    /**
     * Never null: an object built without such links returns a new empty set.
     */
    @Override
    public Set<ESRepositoryObject> getLinkedObjectsToSynchronize() {
        return linkedObjectsToSynchronize != null ? linkedObjectsToSynchronize : new HashSet<>();
    }
}
