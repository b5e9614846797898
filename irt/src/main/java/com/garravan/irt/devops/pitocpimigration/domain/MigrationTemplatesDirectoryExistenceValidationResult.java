/*
 * Holds the outcome of a templates-directory existence check, a not-found flag and message, built
 * mainly through the Lombok builder.
 */
package com.garravan.irt.devops.pitocpimigration.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class MigrationTemplatesDirectoryExistenceValidationResult {

    private boolean defaultDirectoryNotFound;
    private String notFoundDirectoryMessage;

}
