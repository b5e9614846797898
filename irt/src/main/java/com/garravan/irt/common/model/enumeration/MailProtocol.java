/*
 * Lowercase mail and news protocol identifiers, including s-suffixed secure variants.
 */
package com.garravan.irt.common.model.enumeration;

public enum MailProtocol {
    smtp,
    smtps,
    imap,
    imaps,
    nntp,
    pop3,
    pop3s
}
