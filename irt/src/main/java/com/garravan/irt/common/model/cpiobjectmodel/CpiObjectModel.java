/*
 * Models a CPI artifact as a technical name plus its raw bundled bytes, which for most types are a
 * zip archive. The static create picks the subclass factory from the tracked object's type and
 * then attaches the tracked object. Subclasses fill technicalName and bundledModel and supply the
 * model file path and payload extension. The archive helpers read bundledModel as a zip: one pulls
 * out named entries, the other rebuilds the whole archive with renamed manifest attributes and
 * .project name and then replaces bundledModel. Both archive helpers assert that bundledModel is
 * non-null, so a factory must set it first.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.Java8ManifestWriter;
import com.garravan.irt.util.FingerprintUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(CpiObjectModel.class);

    protected static final String BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE = "Bundled model must be not null!";

    /**
     * Attributes rewritten on rename: those ending in Bundle-Name take the new display name, while
     * the others have the old technical name replaced inside their value.
     */
    protected static final Set<String> ATTRIBUTES_NAMES_WHICH_WILL_BE_REPLACED_IN_MANIFEST_FILE = SetUtils.hashSet(
        "Bundle-SymbolicName",
        "Bundle-Name",
        "Origin-Bundle-SymbolicName",
        "Origin-Bundle-Name",
        "Provide-Capability"
    );

    protected String technicalName;

    /**
     * Raw artifact payload; the archive helpers read it as a zip and the rename helper swaps in a
     * rebuilt array, while some subclasses hold plain bytes here instead.
     */
    protected byte[] bundledModel;

    protected TrackedObject trackedObject;

    protected String contentType;

    protected CpiObjectModel() {
    }

    /**
     * Wraps a tracked object's decompressed payload in the model class of its type; the tracked
     * object's name is the technical name.
     */
    public static CpiObjectModel create(TrackedObject trackedObject, byte[] payload) {
        String name = trackedObject.getName();
        // Each listed type maps to its own factory, which gets the tracked object's name; any
        // other type throws ApplicationModelException.
        CpiObjectModel cpiObjectModel = switch (trackedObject.getObjectType()) {
            case CPI_IFLOW -> IFlowModel.create(name, payload);
            case CPI_MESSAGE_MAPPING -> CpiMessageMappingModel.create(name, payload);
            case VALUE_MAPPING -> ValueMappingModel.create(name, payload);
            case SCRIPT_COLLECTION -> ScriptCollectionModel.create(name, payload);
            case CPI_FUNCTION_LIBRARIES -> CpiFunctionLibrariesModel.create(name, payload);
            case STRING_PARAMETER -> StringParameterModel.create(name, payload);
            // Binary parameters also need the content type from the tracked object's deserialized
            // additional data.
            case BINARY_PARAMETER -> BinaryParameterModel.create(name, trackedObject.getDeserializedAdditionalData().getContentType(), payload);
            default -> throw new ApplicationModelException(String.format("Object type %s has no CPI object model", trackedObject.getObjectType()));
        };
        // Set after the switch because the subclass factories take only a name and a payload.
        cpiObjectModel.trackedObject = trackedObject;
        return cpiObjectModel;
    }

    public abstract MutablePair<String, byte[]> getModelXml();

    public abstract String getPayloadExtension();

    /**
     * The bundled model is an archive for most artifacts; models holding plain bytes override this.
     */
    public String calculateFingerprint() {
        return FingerprintUtils.calculateFingerprintForArchivedBundleModel(this);
    }

    /**
     * Rewrites the manifest's main attributes in place; attributes that are not present are never
     * added. For example, with technicalName Old_Flow and newTechnicalName New_Flow, a
     * Bundle-SymbolicName of Old_Flow becomes New_Flow, and each Old_Flow inside
     * Provide-Capability is replaced too.
     */
    public static void replacePartsOfCpiObjectInManifest(
        Manifest manifest,
        final String newTechnicalName,
        final String newDisplayedName,
        final String technicalName
    ) {
        for (String attributeNameStr : ATTRIBUTES_NAMES_WHICH_WILL_BE_REPLACED_IN_MANIFEST_FILE) {
            Attributes.Name attributeName = new Attributes.Name(attributeNameStr);
            if (!manifest.getMainAttributes().containsKey(attributeName)) {
                continue;
            }
            String newValue = null;
            // Bundle-Name and Origin-Bundle-Name both end with Bundle-Name; they change only when
            // a non-blank display name is given, otherwise newValue stays null and the old value
            // is kept.
            if (attributeNameStr.endsWith("Bundle-Name") && StringUtils.isNotBlank(newDisplayedName)) {
                newValue = newDisplayedName;
            } else if (!attributeNameStr.endsWith("Bundle-Name")) {
                // Replaces every occurrence of technicalName in the value, so technicalName must
                // be non-null for these attributes.
                newValue = manifest.getMainAttributes().getValue(attributeName).replace(technicalName, newTechnicalName);
            }
            // A blank result is never written, so an attribute is never emptied.
            if (StringUtils.isNotBlank(newValue)) {
                manifest.getMainAttributes().put(attributeName, newValue);
            }
        }
    }

    /**
     * Reads the rest of the current .project entry as UTF-8, swaps the exact <name>old</name>
     * element for the new name and writes the text as a fresh entry in zipOut. Any failure is only
     * logged, so the caller goes on rebuilding the archive with this entry missing or incomplete.
     */
    public static void replacePartsOfCpiObjectInProjectFile(
        ZipInputStream zipIn,
        final String oldObjectName,
        final String newObjectName,
        ZipOutputStream zipOut,
        final String sourceFileName
    ) {
        try {
            String projectFileString = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
            projectFileString = projectFileString.replace(String.format("<name>%s</name>", oldObjectName), String.format("<name>%s</name>", newObjectName));
            zipOut.putNextEntry(new ZipEntry(sourceFileName));
            zipOut.write(projectFileString.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            log.warn(String.format("Can't handle .project file correctly for %s", oldObjectName), ex);
        }
    }

    /**
     * Rebuilds the zip in bundledModel entry by entry. MANIFEST.MF entries, matched by suffix, get
     * their attributes rewritten against the model's technicalName field. The root .project file
     * gets its <name> rewritten from oldTechnicalName, and all other entries are copied byte for
     * byte. Only entry names carry over into the new ZipEntry objects. Returns this so subclasses
     * can cast or chain it.
     */
    protected CpiObjectModel replacePartsOfCpiObjectModelIfNeeds(
        final String oldTechnicalName,
        final String newTechnicalName,
        final String newDisplayedName
    ) {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel)) {
            try (ZipInputStream zipIn = new ZipInputStream(bais)) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    try (ZipOutputStream zipOut = new ZipOutputStream(baos)) {
                        ZipEntry sourceEntry = zipIn.getNextEntry();
                        while (sourceEntry != null) {
                            String sourceFileName = sourceEntry.getName();
                            if (sourceFileName.endsWith("MANIFEST.MF")) {
                                Manifest manifest = parseManifestFile(zipIn);
                                // parseManifestFile has already consumed the entry, so the parsed
                                // manifest is written into a new entry rather than the bytes being
                                // copied.
                                replacePartsOfCpiObjectInManifest(manifest, newTechnicalName, newDisplayedName, technicalName);
                                zipOut.putNextEntry(new ZipEntry(sourceFileName));
                                Java8ManifestWriter.write(manifest, zipOut);
                            } else if (sourceFileName.equals(".project")) {
                                replacePartsOfCpiObjectInProjectFile(zipIn, oldTechnicalName, newTechnicalName, zipOut, sourceFileName);
                            } else {
                                byte[] entry = IOUtils.toByteArray(zipIn);
                                zipOut.putNextEntry(new ZipEntry(sourceFileName));
                                zipOut.write(entry);
                            }

                            zipIn.closeEntry();
                            zipOut.closeEntry();
                            sourceEntry = zipIn.getNextEntry();
                        }
                        // finish writes the zip central directory into baos, and bytes read before
                        // it would form an incomplete archive. bundledModel is replaced only after
                        // this point, so on an exception the old bytes remain.
                        zipOut.finish();
                        bundledModel = baos.toByteArray();
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure, including a manifest parse error from parseManifestFile, is rethrown
            // as ApplicationModelException.
            log.error("Error occurred while replacing technical and display name: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while replacing technical and display name: " + ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * Parses the stream up to the end of the current zip entry; parse failures become
     * IllegalStateException.
     */
    protected Manifest parseManifestFile(InputStream manifestFile) {
        try {
            return new Manifest(manifestFile);
        } catch (Exception ex) {
            log.error("Cannot retrieve 'Bundle-Name' from MANIFEST.MF: ", ex);
            throw new IllegalStateException("Cannot retrieve 'Bundle-Name' from MANIFEST.MF", ex);
        }
    }

    /**
     * Scans the whole archive and returns only the requested entries, keyed by exact full entry
     * path. Requested names that are not in the archive are absent from the map, an empty set
     * gives an empty map, and if a name appears twice the later entry wins.
     */
    public Map<String, byte[]> getResources(Set<String> fileNames) {
        Assert.notNull(bundledModel, BUNDLED_MODEL_IS_NULL_ERROR_MESSAGE);
        Map<String, byte[]> fileNameToPayload = new HashMap<>();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel)) {
            try (ZipInputStream zipIn = new ZipInputStream(bais)) {
                ZipEntry sourceEntry = zipIn.getNextEntry();
                while (sourceEntry != null) {
                    String sourceFileName = sourceEntry.getName();
                    if (fileNames.contains(sourceFileName)) {
                        byte[] file = IOUtils.toByteArray(zipIn);
                        fileNameToPayload.put(sourceFileName, file);
                    }
                    zipIn.closeEntry();
                    sourceEntry = zipIn.getNextEntry();
                }
            }
        } catch (Exception ex) {
            throw new ApplicationModelException("Error occurred while parsing archive " + ex.getMessage(), ex);
        }
        return fileNameToPayload;
    }

    public String getTechnicalName() {
        return technicalName;
    }

    public byte[] getBundledModel() {
        return bundledModel;
    }

    public String getContentType() {
        return contentType;
    }

    public TrackedObject getTrackedObject() {
        return trackedObject;
    }

    @Override
    public String toString() {
        return "CpiObjectModel(technicalName=" + this.getTechnicalName() + ")";
    }

    public void setTrackedObject(final TrackedObject trackedObject) {
        this.trackedObject = trackedObject;
    }
}
