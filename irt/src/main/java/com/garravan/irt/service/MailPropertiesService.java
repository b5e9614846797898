/*
 * Declares one accessor that supplies MailProperties.
 */
package com.garravan.irt.service;

import com.garravan.irt.service.mail.MailProperties;

public interface MailPropertiesService {

    MailProperties getMailProperties();
}
