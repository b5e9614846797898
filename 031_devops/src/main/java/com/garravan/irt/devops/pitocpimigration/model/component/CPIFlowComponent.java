/*
 * Holds one step of a migrated flow: its kind, a display name, free-form properties, receiver and
 * routing details, and its place in the flow as depth and element index. Names passed to most
 * constructors go through MigrationUtils.buildCPIFlowComponentName, while setName stores the value
 * as given.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Getter
@ToString
@EqualsAndHashCode(of = "id")
public class CPIFlowComponent implements Serializable {

    /**
     * Generated once per instance and the only field used by equals and hashCode, so two
     * components with identical content are still unequal.
     */
    private final String id = UUID.randomUUID().toString();
    @Setter
    protected String name;
    protected CPIComponentType cpiComponentType;
    protected Map<String, Object> properties = new HashMap<>();
    protected String receiverInfo;
    protected RoutingInfo routingInfo;
    @Setter
    private int depth;
    @Setter
    private int elementIndex;

    /**
     * Leaves the name empty instead of running it through initName.
     */
    public CPIFlowComponent(CPIComponentType cpiComponentType) {
        this.cpiComponentType = cpiComponentType;
        this.name = "";
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name) {
        this.cpiComponentType = cpiComponentType;
        initName(name);
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, int depth) {
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.depth = depth;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, String receiverInfo) {
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.receiverInfo = receiverInfo;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, RoutingInfo routingInfo) {
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.routingInfo = routingInfo;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, String receiverInfo, RoutingInfo routingInfo) {
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.receiverInfo = receiverInfo;
        this.routingInfo = routingInfo;
    }

    private void initName(String name) {
        this.name = MigrationUtils.buildCPIFlowComponentName(name);
    }

    /**
     * Creates an empty RoutingInfo on first access and keeps it, so callers never get null and can
     * fill it in place.
     */
    public RoutingInfo getRoutingInfo() {
        if (routingInfo == null) {
            routingInfo = new RoutingInfo();
        }
        return routingInfo;
    }
}
