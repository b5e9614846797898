/*
 * Interface determination record that passes the shared object data to ProObject and stores six
 * key fields, from which getName rebuilds the name on each call. Unlike the integrated
 * configuration and receiver agreement records, it keeps no set of repository objects to
 * synchronize and does not override getLinkedObjectsToSynchronize.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An interface determination, named like an integrated configuration by its sender and receiver
 * keys joined with "|".
 */
@Getter
@Setter
@ToString(callSuper = true)
public class InterfaceDeterminationObject extends ProObject {

    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;

    public InterfaceDeterminationObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                                        String readObjectParameters, Set<String> linkedObjects,
                                        String senderParty, String senderComponent, String interfaceName, String interfaceNamespace, String receiverParty, String receiverComponent) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;
    }

    /**
     * The parts go to buildName in sender, interface, receiver order. For example, sender P1 and
     * C1, interface I1 in N1, and receiver P2 and C2 are passed as P1, C1, I1, N1, P2, C2.
     */
    @Override
    public String getName() {
        return buildName(senderParty, senderComponent, interfaceName, interfaceNamespace, receiverParty, receiverComponent);
    }
}
