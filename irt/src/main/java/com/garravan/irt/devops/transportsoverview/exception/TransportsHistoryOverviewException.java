/*
 * Subclass of ApplicationException that passes a message text to its parent and adds nothing else.
 */
package com.garravan.irt.devops.transportsoverview.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class TransportsHistoryOverviewException extends ApplicationException {

    public TransportsHistoryOverviewException(String messageText) {
        super(messageText);
    }
}
