/*
 * Assembles one NiagaraComponentDto. The constructor copies the id and the point lists from the
 * collection, and sets the name, location and path. Each chained setter then sets one more field
 * on the same instance, and build hands that instance out. Because build returns the held object
 * rather than a copy, setter calls made after build still change the returned component, and
 * calling build twice gives the same object.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;

/**
 * Builds the Niagara component of a collection: new NiagaraComponentBuilder(collection, name,
 * location, path).enabled(true).deviceName(...).build().
 */
public class NiagaraComponentBuilder {

    private final NiagaraComponentDto component = new NiagaraComponentDto();

    public NiagaraComponentBuilder(CollectionDto collectionDto, String name, String location, String path) {
        // A null collection is allowed. The component then has no id and no input, output or
        // tagged points, only name, location and path.
        if (collectionDto != null) {
            component.setId(collectionDto.getId());
            component.setInputPoints(collectionDto.getInputPoints());
            component.setOutputPoints(collectionDto.getOutputPoints());
            component.setTaggedPoints(collectionDto.getTaggedPoints());
        }
        component.setName(name);
        component.setLocation(location);
        component.setPath(path);
    }

    /**
     * Takes a Boolean, so null can be passed and is stored as is.
     */
    public NiagaraComponentBuilder enabled(Boolean enabled) {
        component.setEnabled(enabled);
        return this;
    }

    public NiagaraComponentBuilder parentId(String parentId) {
        component.setParentId(parentId);
        return this;
    }

    public NiagaraComponentBuilder networkConfig(NetworkConfigDto networkConfig) {
        component.setNetworkConfig(networkConfig);
        return this;
    }

    public NiagaraComponentBuilder deviceName(String deviceName) {
        component.setDeviceName(deviceName);
        return this;
    }

    public NiagaraComponentBuilder circuitName(String circuitName) {
        component.setCircuitName(circuitName);
        return this;
    }

    public NiagaraComponentBuilder rackName(String rackName) {
        component.setRackName(rackName);
        return this;
    }

    public NiagaraComponentBuilder tenantId(String tenantId) {
        component.setTenantId(tenantId);
        return this;
    }

    public NiagaraComponentBuilder tenantName(String tenantName) {
        component.setTenantName(tenantName);
        return this;
    }

    public NiagaraComponentBuilder groupPath(String groupPath) {
        component.setGroupPath(groupPath);
        return this;
    }

    public NiagaraComponentDto build() {
        return component;
    }
}
