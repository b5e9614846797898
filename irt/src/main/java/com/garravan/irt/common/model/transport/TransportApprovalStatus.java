/*
 * Lists the four states a transport approval can take.
 */
package com.garravan.irt.common.model.transport;

public enum TransportApprovalStatus {
    SENT_TO_APPROVAL, APPROVED, DECLINED, CANCELED
}
