/*
 * Pairs a routing branch id with a receiver, compared on both fields; the no-argument constructor
 * leaves both null.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class RoutingInfo {

    private String routingBranchId;
    private String receiver;

    public RoutingInfo() {}

    public RoutingInfo(String routingBranchId, String receiver) {
        this.routingBranchId = routingBranchId;
        this.receiver = receiver;
    }

}
