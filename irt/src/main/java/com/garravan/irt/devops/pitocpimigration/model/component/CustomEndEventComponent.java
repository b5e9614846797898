package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

/**
 * A content modifier that closes a branch towards a PI receiver in place of an end event; it keeps
 * the receiver info of that receiver.
 */
public class CustomEndEventComponent extends CPIFlowComponent {

    public CustomEndEventComponent(String name, String receiverInfo, RoutingInfo routingInfo) {
        super(CPIComponentType.CONTENT_MODIFIER, name, receiverInfo, routingInfo);
    }
}
