/*
 * Java program input that builds a JavaProgramConverter from the inherited program name and
 * payload and reports JAVA_PROGRAM as its resource type.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.JavaProgramConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

public class JavaProgramInputData extends ArchiveProgramInputData {

    /**
     * Name and payload come from the inherited fields, which start as null until set, so an unset
     * field reaches the converter as null.
     */
    @Override
    public JavaProgramConverter toResourceConverter(MigrationLogData migrationLogData, SharedArtifactRegistry sharedArtifactRegistry) {
        return new JavaProgramConverter(
            getArchiveProgramName(),
            getArchiveProgramPayload(),
            sharedArtifactRegistry
        );
    }

    @Override
    public ResourceType getType() {
        return ResourceType.JAVA_PROGRAM;
    }
}
