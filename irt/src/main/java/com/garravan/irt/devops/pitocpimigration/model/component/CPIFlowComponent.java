/*
 * Mutable node describing one component of a CPI integration flow: its type, display name,
 * free-form properties, optional receiver and routing data, and layout values such as depth and
 * element index. Every constructor gives the node a new random UUID. Every constructor except the
 * one-argument form passes the name through MigrationUtils.buildCPIFlowComponentName. Equality and
 * hash code depend only on that id, so two nodes with the same data are still unequal.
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

@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class CPIFlowComponent implements Serializable {

    /**
     * The id is the only field used by equals and hashCode, so a node keeps its identity in sets
     * and maps even after its name or properties change.
     */
    @EqualsAndHashCode.Include
    @Getter
    private final String id;

    @Setter
    @Getter
    protected String name;

    @Getter
    protected CPIComponentType cpiComponentType;

    /**
     * The getter returns this same map, so callers add properties by mutating it directly.
     */
    @Getter
    protected Map<String, Object> properties = new HashMap<>();

    @Getter
    protected String receiverInfo;

    protected RoutingInfo routingInfo;

    @Setter
    @Getter
    private int depth;

    @Setter
    @Getter
    private int elementIndex;

    @Setter
    @Getter
    private boolean putInMappingsLocalProcess;

    @Setter
    @Getter
    private boolean putInOutboundConversionLocalProcess;

    /**
     * This form sets the name to an empty string without calling MigrationUtils.
     */
    public CPIFlowComponent(CPIComponentType cpiComponentType) {
        this.id = UUID.randomUUID().toString();
        this.cpiComponentType = cpiComponentType;
        this.name = "";
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name) {
        this.id = UUID.randomUUID().toString();
        this.cpiComponentType = cpiComponentType;
        initName(name);
    }

    /**
     * Only this constructor sets depth; the others leave it at 0 until setDepth is called.
     */
    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, int depth) {
        this.id = UUID.randomUUID().toString();
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.depth = depth;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, String receiverInfo) {
        this.id = UUID.randomUUID().toString();
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.receiverInfo = receiverInfo;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, RoutingInfo routingInfo) {
        this.id = UUID.randomUUID().toString();
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.routingInfo = routingInfo;
    }

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name, String receiverInfo, RoutingInfo routingInfo) {
        this.id = UUID.randomUUID().toString();
        this.cpiComponentType = cpiComponentType;
        initName(name);
        this.receiverInfo = receiverInfo;
        this.routingInfo = routingInfo;
    }

    private void initName(String name) {
        this.name = MigrationUtils.buildCPIFlowComponentName(name);
    }

    /**
     * Creates and stores an empty RoutingInfo on first access, so this never returns null, and
     * later calls return the same instance that callers may have modified.
     */
    public RoutingInfo getRoutingInfo() {
        if (routingInfo == null) {
            routingInfo = new RoutingInfo();
        }
        return routingInfo;
    }
}
