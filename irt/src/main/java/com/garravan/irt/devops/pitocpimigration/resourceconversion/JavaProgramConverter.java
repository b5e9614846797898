/*
 * Produces a groovy script resource for a Java archive program. It derives the script file name
 * from the program name and then checks the registry for a shared SCRIPT. If there is no match, it
 * falls back to the placeholder text below. The converter's own payload is never read, so the Java
 * code itself does not reach the result.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.nio.charset.StandardCharsets;

// Java programs aren't converted to groovy, so a stub script is used unless a shared artifact matches
public class JavaProgramConverter extends ResourceConverter {

    /**
     * The placeholder's processData returns the message unchanged, so the generated script passes
     * data through without changes.
     */
    private static final String GROOVY_CONTENT = "import com.sap.gateway.ip.core.customdev.util.Message\n\n" +
        "def Message processData(Message message) {\n" +
        "    return message;\n" +
        "}";

    public JavaProgramConverter(
        String archiveProgramName,
        byte[] archiveProgramPayload,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        super(archiveProgramName, archiveProgramPayload, sharedArtifactRegistry);
    }

    @Override
    public JavaProgramConversionResult convert() {
        try {
            String fullFileName = MigrationUtils.buildGroovyFileNameFromArchiveProgramName(name);
            // The lookup pairs the groovy file name as a SCRIPT with the original program name as
            // an ARCHIVE_PROGRAM.
            byte[] sharedArtifactPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                fullFileName,
                TrackedObjectType.SCRIPT,
                name,
                TrackedObjectType.ARCHIVE_PROGRAM
            );
            if (sharedArtifactPayload != null) {
                return new JavaProgramConversionResult(fullFileName, sharedArtifactPayload);
            } else {
                // Encoding explicitly as UTF-8 keeps the bytes the same whatever the platform's
                // default charset is.
                byte[] archiveProgramPayload = GROOVY_CONTENT.getBytes(StandardCharsets.UTF_8);
                return new JavaProgramConversionResult(fullFileName, archiveProgramPayload);
            }
        } catch (Exception ex) {
            // The message is joined with getMessage directly, so it reads "null" when the cause
            // has no message.
            throw new ConversionException("Couldn't convert java program: " + ex.getMessage(), ex);
        }
    }

}
