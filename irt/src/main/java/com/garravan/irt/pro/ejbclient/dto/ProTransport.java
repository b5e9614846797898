package com.garravan.irt.pro.ejbclient.dto;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.transport.api.transportInfo.TpInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A file or CTS transport of a PI registry: its transport information and the objects it carries,
 * together with what IRT learnt while linking those objects to its tracked objects (their version
 * ids, warnings and errors, and whether a synchronization is needed first).
 */
@Getter
@Setter
@ToString
public class ProTransport {

    private final TpInformation transportInformation;

    private final RegistryType registryType;

    private final List<XiReference> transportedObjects;

    private List<String> trackedObjectVersionIds;

    private String warnings;

    private String errors;

    private boolean needToDoSynchronization;

    public ProTransport(TpInformation transportInformation, RegistryType registryType, List<XiReference> transportedObjects) {
        this.transportInformation = transportInformation;
        this.registryType = registryType;
        this.transportedObjects = transportedObjects != null ? transportedObjects : new ArrayList<>();
    }

    /**
     * The transported objects by their object id (hex), in transport order.
     */
    public Map<String, XiReference> buildExternalObjectIdToTransportedObjectMap() {
        Map<String, XiReference> externalObjectIdToTransportedObject = new LinkedHashMap<>();
        for (XiReference transportedObject : transportedObjects) {
            externalObjectIdToTransportedObject.put(transportedObject.getKey().getObjectId().toHexString(), transportedObject);
        }
        return externalObjectIdToTransportedObject;
    }

    /**
     * The references, with their versions, of the objects the transport carries.
     */
    public List<XiReference> retrieveLinkedVersionIds() {
        return new ArrayList<>(transportedObjects);
    }
}
