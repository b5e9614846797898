/*
 * Names the delivery states of notifications, including one that needs manual notification.
 */
package com.garravan.irt.common.model.supporttool;

public enum NotificationsStatus {
    NOTIFICATIONS_WERE_SENT,
    NOTIFICATIONS_WILL_BE_SENT,
    NOTIFICATIONS_SHOULD_NOT_BE_SENT,
    NOTIFICATIONS_WERE_NOT_SENT,
    REQUIRES_MANUAL_NOTIFICATION
}
