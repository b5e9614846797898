package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

/**
 * An end event of a process: a plain end, an end message event or an error end, as the component
 * type tells.
 */
public class CpiEndEventComponent extends CPIFlowComponent {

    public CpiEndEventComponent(CPIComponentType cpiComponentType, String name) {
        super(cpiComponentType, name);
    }

    public CpiEndEventComponent(CPIComponentType cpiComponentType, String name, String receiverInfo, RoutingInfo routingInfo) {
        super(cpiComponentType, name, receiverInfo, routingInfo);
    }

    /**
     * A plain end event named "End Event N" for the given index, which also becomes its element
     * index.
     */
    public static CpiEndEventComponent createEndEventWithDefaultName(RoutingInfo routingInfo, int endEventIndex) {
        CpiEndEventComponent endEventComponent = new CpiEndEventComponent(
            CPIComponentType.END_EVENT, "End Event " + endEventIndex, null, routingInfo
        );
        endEventComponent.setElementIndex(endEventIndex);
        return endEventComponent;
    }
}
