/*
 * Turns an imported archive into a jar resource. It builds the jar file name from the archive name
 * and then asks the shared artifact registry for a matching shared archive. If there is a match,
 * it uses that payload; if not, it decodes the stored payload into jar bytes. Either way the
 * result is named after the jar file name, and any Exception raised along the way is rethrown as a
 * ConversionException.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ImportedArchiveConverter extends ResourceConverter {

    public ImportedArchiveConverter(
        String archiveProgramName,
        byte[] archiveProgramPayload,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        super(archiveProgramName, archiveProgramPayload, sharedArtifactRegistry);
    }

    @Override
    public ImportedArchiveConversionResult convert() {
        try {
            String fullFileName = MigrationUtils.buildJarNameFromImportedArchiveName(name);
            // The lookup pairs the jar file name as an ARCHIVE with the original name as an
            // IMPORTED_ARCHIVE, and a non-null reply is used in place of the stored payload.
            byte[] sharedArtifactPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                fullFileName,
                TrackedObjectType.ARCHIVE,
                name,
                TrackedObjectType.IMPORTED_ARCHIVE
            );
            if (sharedArtifactPayload != null) {
                return new ImportedArchiveConversionResult(fullFileName, sharedArtifactPayload);
            } else {
                // The stored payload is decoded before use rather than passed through as raw
                // bytes.
                byte[] decodedJar = MigrationUtils.decodeJarContent(payload);
                return new ImportedArchiveConversionResult(fullFileName, decodedJar);
            }
        } catch (Exception ex) {
            // ExceptionUtils.getMessage prefixes the exception's class name, so the message stays
            // informative even when the cause has no text of its own.
            throw new ConversionException(
                String.format("Can't convert imported archive: %s", ExceptionUtils.getMessage(ex)), ex
            );
        }
    }
}
