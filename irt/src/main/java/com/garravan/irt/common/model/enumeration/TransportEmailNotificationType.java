/*
 * Who gets mail about a transport: reviewers, creator and assignee, or nobody.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportEmailNotificationType {
    NOTIFICATION_TO_REVIEWERS,
    NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE,
    WITHOUT_NOTIFICATION
}
