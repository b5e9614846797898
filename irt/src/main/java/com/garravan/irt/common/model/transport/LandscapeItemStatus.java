/*
 * Statuses a landscape item can have during approval and import.
 */
package com.garravan.irt.common.model.transport;

public enum LandscapeItemStatus {

    WAITING_FOR_APPROVAL,

    IN_PROGRESS,

    IMPORTED,

    DECLINED,

    CANCELED;

}
