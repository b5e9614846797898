/*
 * Extracts an XSL mapping from an archive program. It computes two names: the entry name inside
 * the archive and the name the mapping gets in the result. It then prefers a shared MAPPING
 * payload from the registry. Otherwise it decodes the archive and pulls the matching zip entry out
 * of it. Any Exception along the way is rethrown as a ConversionException.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class XslProgramConverter extends ResourceConverter {

    public XslProgramConverter(
        String archiveProgramName,
        byte[] archiveProgramPayload,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        super(archiveProgramName, archiveProgramPayload, sharedArtifactRegistry);
    }

    @Override
    public XslProgramConversionResult convert() {
        try {
            // fullFileName is used only to find the entry inside the decoded zip; the registry
            // lookup and the result both use the second name.
            String fullFileName = MigrationUtils.buildXslFileNameFromArchiveProgramName(name);
            String xsltMappingNameInCPI = MigrationUtils.buildXslFileNameWithoutSubFolders(name);
            byte[] sharedArtifactPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                xsltMappingNameInCPI,
                TrackedObjectType.MAPPING,
                name,
                TrackedObjectType.ARCHIVE_PROGRAM
            );
            if (sharedArtifactPayload != null) {
                return new XslProgramConversionResult(xsltMappingNameInCPI, sharedArtifactPayload);
            } else {
                byte[] decodedPayload = MigrationUtils.decodeJarContent(payload);
                // When no entry matches, this is null, and the result then carries a null payload
                // without raising an error.
                byte[] xsltFilePayload = getFilePayload(decodedPayload, fullFileName);
                return new XslProgramConversionResult(xsltMappingNameInCPI, xsltFilePayload);
            }
        } catch (Exception ex) {
            throw new ConversionException("Couldn't convert xsl program: " + ex.getMessage(), ex);
        }
    }

    /**
     * Scans the entries in order and takes the first whose name equals xsltFileName exactly, case
     * and folder path included; returns null if none matches.
     */
    private byte[] getFilePayload(byte[] archiveProgramPayload, String xsltFileName) throws IOException {
        byte[] xsltFilePayload = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(archiveProgramPayload);
        ZipInputStream zipIn = new ZipInputStream(byteArrayInputStream);
        ZipEntry sourceEntry = zipIn.getNextEntry();
        while (sourceEntry != null) {
            if (sourceEntry.getName().equals(xsltFileName)) {
                // ZipInputStream stops each read at the end of the current entry, so this reads
                // only the matched file's bytes.
                xsltFilePayload = IOUtils.toByteArray(zipIn);
                break;
            }
            sourceEntry = zipIn.getNextEntry();
        }
        return xsltFilePayload;
    }

}
