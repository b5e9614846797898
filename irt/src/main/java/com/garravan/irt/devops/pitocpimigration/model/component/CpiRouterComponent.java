/*
 * Models a CPI router step built from a routing rule. A split type may be set at construction. An
 * optional default end event can be attached later through its setter.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.SplitType;
import lombok.Getter;
import lombok.Setter;

@Getter
public class CpiRouterComponent extends CPIFlowComponent {

    private final RoutingRule routingRule;
    private final SplitType splitType;
    @Setter
    private CpiEndEventComponent defaultEndEvent;

    public CpiRouterComponent(String name, RoutingRule routingRule, RoutingInfo routingInfo, SplitType splitType) {
        super(CPIComponentType.ROUTER, name);
        this.routingRule = routingRule;
        // The two-argument super constructor takes no routing info, so it is written straight to
        // the inherited field.
        this.routingInfo = routingInfo;
        this.splitType = splitType;
    }

    /**
     * This constructor sets neither routing info nor split type; splitType is explicitly null.
     */
    public CpiRouterComponent(String name, RoutingRule routingRule) {
        super(CPIComponentType.ROUTER, name);
        this.routingRule = routingRule;
        this.splitType = null;
    }
}
