/*
 * Exception carrying a message plus a flag telling handlers whether the missing templates
 * directory was the default one, so they can react differently.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class MigrationTemplatesDirectoryMissingException extends ApplicationException {

    private final boolean defaultDirectoryMissing;

    public MigrationTemplatesDirectoryMissingException(String message, boolean defaultDirectoryMissing) {
        super(message);
        this.defaultDirectoryMissing = defaultDirectoryMissing;
    }

    public boolean isDefaultDirectoryMissing() {
        return defaultDirectoryMissing;
    }
}
