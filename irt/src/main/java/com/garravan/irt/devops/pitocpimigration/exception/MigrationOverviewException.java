/*
 * Exception type for the migration code that forwards each constructor's arguments to
 * ApplicationException and adds no state of its own.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class MigrationOverviewException extends ApplicationException {

    public MigrationOverviewException() {
    }

    public MigrationOverviewException(String message) {
        super(message);
    }

    public MigrationOverviewException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    /**
     * A String second argument binds to the possibleSolution overload rather than this one, and a
     * bare null second argument is ambiguous and will not compile.
     */
    public MigrationOverviewException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public MigrationOverviewException(Throwable cause) {
        super(cause);
    }

    public MigrationOverviewException(String message, Throwable cause) {
        super(message, cause);
    }
}
