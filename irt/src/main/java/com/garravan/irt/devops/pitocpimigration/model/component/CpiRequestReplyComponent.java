/*
 * Models a CPI request-reply step that keeps two PI receiver values. The second-stage value is
 * passed to the superclass as its receiver info. A settable flag records whether the step was
 * created from an end message event.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class CpiRequestReplyComponent extends CPIFlowComponent {

    private String thirdStagePiReceiverInfo;
	/**
	 * Only this field gets a setter; the others are fixed at construction.
	 */
	@Setter
	private boolean createdFromEndMessageEvent;

    public CpiRequestReplyComponent(String name, String secondStagePiReceiverInfo, String thirdStagePiReceiverInfo, RoutingInfo routingInfo) {
        super(CPIComponentType.REQUEST_REPLY, name, secondStagePiReceiverInfo, routingInfo);
        this.thirdStagePiReceiverInfo = thirdStagePiReceiverInfo;
    }

    /**
     * Reads the inherited receiverInfo field, which holds the second-stage value the constructor
     * passed to super.
     */
    public String getSecondStagePiReceiverInfo() {
        return this.receiverInfo;
    }
}
