/*
 * Signals a failed change list check and carries a flag that tells the handler whether the change
 * list should be left unreverted.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.irt.common.exception.ApplicationException;

public class ChangeListValidationException extends ApplicationException {

    private final boolean dontRevertChangelist;

    public ChangeListValidationException(String message) {
        super(message);
        // Without an explicit flag, the change list is open to being reverted.
        this.dontRevertChangelist = false;
    }

    public ChangeListValidationException(String message, boolean dontRevertChangelist) {
        super(message);
        this.dontRevertChangelist = dontRevertChangelist;
    }

    public boolean isDontRevertChangelist() {
        return dontRevertChangelist;
    }

}
