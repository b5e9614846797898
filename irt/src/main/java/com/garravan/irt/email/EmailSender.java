package com.garravan.irt.email;

import com.garravan.irt.email.domain.MailSendRequest;

/**
 * Interface providing the base sending functionality to its implementations.
 */
public interface EmailSender {

    /**
     * Implementations signal any failure to send by throwing.
     */
    void sendEmail(MailSendRequest mailSendRequest) throws Exception;
}
