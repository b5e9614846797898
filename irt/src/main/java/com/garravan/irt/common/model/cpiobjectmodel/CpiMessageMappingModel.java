/*
 * Wraps a message mapping held as a zip archive in bundledModel. Reads scan the archive entry by
 * entry: getModelXml returns the first ".mmap" entry under "/<technicalName>.mmap", and
 * getResources collects the requested entries that are not ".mmap". Two rewriting methods stream
 * every entry into a new zip and then replace bundledModel with it. One renames the mapping in the
 * manifest, the ".project" file and the ".mmap" entry name, and the other drops ".prop" entries.
 * Both return this, so calls can be chained, and later reads see the rewritten archive.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.Java8ManifestWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpiMessageMappingModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(CpiMessageMappingModel.class);
    /**
     * Serves both as the suffix used to find the mapping entry and as the extension of the
     * returned path.
     */
    private static final String PAYLOAD_EXTENSION = "mmap";

    public static CpiMessageMappingModel create(String cpiMessageMappingTechnicalName, byte[] bundledModel) {
        CpiMessageMappingModel cpiMessageMappingModel = new CpiMessageMappingModel();
        cpiMessageMappingModel.technicalName = cpiMessageMappingTechnicalName;
        cpiMessageMappingModel.bundledModel = bundledModel;
        return cpiMessageMappingModel;
    }

    private CpiMessageMappingModel() {
    }

    @Override
    public String getPayloadExtension() {
        return PAYLOAD_EXTENSION;
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ZipInputStream zipIn = new ZipInputStream(bais)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // The first entry ending in ".mmap" wins: with technicalName "Order",
                // "src/mapping/Old.mmap" is returned as "/Order.mmap".
                if (sourceFileName.endsWith(String.format(".%s", PAYLOAD_EXTENSION))) {
                    // IOUtils.toByteArray stops at the end of the current entry, because
                    // ZipInputStream reports that point as end of stream.
                    byte[] file = IOUtils.toByteArray(zipIn);
                    zipIn.closeEntry();
                    return new MutablePair<>(
                            String.format("/%s.%s", technicalName, PAYLOAD_EXTENSION),
                            file
                    );
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // This exception is raised inside the try, so the catch below logs it and wraps it
            // again with the "Error occurred" prefix.
            throw new ApplicationModelException("Couldn't find message mapping model file in the archive.");
        } catch (Exception ex) {
            log.error("Error occurred while fetching message mapping model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while fetching message mapping model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns only the entries named in fileNames; names absent from the archive are simply
     * missing from the map.
     */
    @Override
    public Map<String, byte[]> getResources(Set<String> fileNames) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        Map<String, byte[]> fileNameToPayload = new HashMap<>();
        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ZipInputStream zipIn = new ZipInputStream(bais)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // Names are compared with the full entry path, so requested names must include
                // their folders; ".mmap" entries are skipped even when requested.
                if (!sourceFileName.endsWith(String.format(".%s", PAYLOAD_EXTENSION)) && fileNames.contains(sourceFileName)) {
                    byte[] file = IOUtils.toByteArray(zipIn);
                    fileNameToPayload.put(sourceFileName, file);
                }
                zipIn.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            return fileNameToPayload;
        } catch (Exception e) {
            // Unlike getModelXml, this failure is wrapped without being logged.
            throw new ApplicationModelException("Error occurred while parsing archive " + e.getMessage(), e);
        }
    }

    public CpiMessageMappingModel replacePartsOfCpiMessageMappingIfNeeds(String oldTechnicalName, String newTechnicalName, String newDisplayedName) {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // Any entry whose path ends in "MANIFEST.MF" matches, for example
                // "META-INF/MANIFEST.MF".
                if (sourceFileName.endsWith("MANIFEST.MF")) {

                    Manifest manifest = parseManifestFile(zipIn);

                    // The manifest step gets the current technicalName field as its last argument,
                    // while the ".project" step below gets oldTechnicalName.
                    replacePartsOfCpiObjectInManifest(manifest, newTechnicalName, newDisplayedName, technicalName);

                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    // The rewritten manifest is written into the entry just opened on zipOut.
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (sourceFileName.equals(".project")) {
                    replacePartsOfCpiObjectInProjectFile(zipIn, oldTechnicalName, newTechnicalName, zipOut, sourceFileName);
                } else if (sourceFileName.endsWith(".mmap")) {

                    // Only the file name is replaced; the folders in the path are kept:
                    // "src/main/resources/mapping/Old.mmap" gives "src/main/resources/mapping/New.mmap".
                    String targetFileName = sourceFileName.substring(0, sourceFileName.lastIndexOf('/') + 1) + newTechnicalName + ".mmap";

                    // The mapping content is copied unchanged; only its entry name differs.
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(targetFileName));
                    zipOut.write(entry);
                } else {

                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }

                // Both entries are closed on every pass before the next source entry is read.
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // finish writes the zip directory before the bytes are taken; the try resources close
            // only after the assignment below, so without it the stored archive would be
            // incomplete.
            zipOut.finish();
            // The technicalName field itself is not changed here.
            this.bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            // bundledModel is assigned only as the last step, so a failure leaves the previous
            // archive in place.
            log.error("Error occurred while replacing technical and display name: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing technical and display name: " + ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * Rebuilds the archive without its ".prop" entries and stores the result in bundledModel.
     */
    public CpiMessageMappingModel deleteMetaInfoFile() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel);
                ZipInputStream zipIn = new ZipInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();

                // Entries ending in ".prop" are dropped; every other entry is copied byte for byte
                // under its original name.
                if (!sourceFileName.endsWith(".prop")) {
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }

                zipIn.closeEntry();
                // For a skipped entry no output entry is open, and ZipOutputStream.closeEntry then
                // does nothing.
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }
            // As in the rename, finish completes the archive before its bytes are stored.
            zipOut.finish();
            this.bundledModel = baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while deleting meta info file: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while deleting meta info file: " + ex.getMessage(), ex);
        }
        return this;
    }
}
