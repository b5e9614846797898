/*
 * Holds email text shared by the notification services; the private constructor stops
 * instantiation.
 */
package com.garravan.irt.devops.transport.notification.email;

class EmailNotificationConstants {

    public static final String EMAIL_END = "Regards,<br>Garravan";

    private EmailNotificationConstants() {

    }
}
