/*
 * Resource input for an imported archive, pairing name metadata with the raw archive bytes,
 * turning them into an ImportedArchiveConverter and tagging itself IMPORTED_ARCHIVE.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ImportedArchiveConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString
public class ImportedArchiveInputData extends ResourceConversionInputData {
    private ImportedArchiveMetadata importedArchiveMetadata;
    private byte[] importedArchivePayload;

    /**
     * Passes the unformatted full name, the payload and the shared registry to the converter; a
     * null metadata object makes this throw a NullPointerException.
     */
    @Override
    public ImportedArchiveConverter toResourceConverter(MigrationLogData migrationLogData, SharedArtifactRegistry sharedArtifactRegistry) {
        return new ImportedArchiveConverter(
            getImportedArchiveMetadata().getFullName(),
            getImportedArchivePayload(),
            sharedArtifactRegistry
        );
    }

    @Override
    public ResourceType getType() {
        return ResourceType.IMPORTED_ARCHIVE;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Setter
    @Getter
    @ToString
    public static class ImportedArchiveMetadata {
        /**
         * Set together by the one-argument constructor, but the all-args constructor and setters
         * assign each on its own, so they can disagree.
         */
        private String fullName;
        private String formattedName;

        /**
         * Derives formattedName from fullName using the same file name formatter used for channel
         * paths.
         */
        public ImportedArchiveMetadata(String fullName) {
            this.fullName = fullName;
            this.formattedName = FileNameFormatter.formatStringForFileName(fullName);
        }
    }
}
