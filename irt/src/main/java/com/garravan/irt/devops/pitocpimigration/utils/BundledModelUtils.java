/*
 * Builds and patches integration flow bundles held as in-memory zip archives. buildBundledModel
 * copies a template archive entry by entry, with three changes: the .iflw model is replaced,
 * MANIFEST.MF gets names and Require-Capability references, and parameters.prop is regenerated. It
 * then appends converted resources, the content converter scripts and jar, and static resources.
 * addResources rebuilds an existing bundle, writing converted resources first and dropping old
 * entries at the same paths. Both rely on addAllConversionResults, which writes each mapping or
 * program once per path and writes the schemas, WSDLs and scripts gathered from mappings at the
 * end.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.util.Java8ManifestWriter;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.StaticResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundledModelUtils {

    private final static Logger log = LoggerFactory.getLogger(BundledModelUtils.class);

    /**
     * Returns the bytes of the new archive. Any failure, such as a malformed template or a null
     * parameter value, is logged and rethrown as ApplicationModelException.
     */
    public static byte[] buildBundledModel(
        byte[] templateArchive,
        byte[] bpmnModel,
        String iflowTechnicalName,
        String iflowDisplayedName,
        MigrationOptions migrationOptions,
        Map<String, String> iflowExternalParameters,
        List<ResourceConversionResult> resourceConversionResults,
        FileContentConverterData fileContentConverterData,
        Set<String> linkedScriptCollectionNames,
        List<StaticResource> staticResources
    ) {
        // Gathers the function library names from every message mapping result into a set, so a
        // library used by several mappings is referenced only once in Require-Capability.
        Set<String> cpiFunctionLibrariesNames = resourceConversionResults.stream()
            .filter(conversionResult -> conversionResult instanceof MessageMappingConversionResult)
            .map(conversionResult -> ((MessageMappingConversionResult) conversionResult).getCpiFunctionLibrariesNames())
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
        // All four streams live in memory, and try-with-resources closes them even when an
        // exception is thrown.
        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(templateArchive);
            ZipInputStream zipIn = new ZipInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {

            ZipEntry sourceEntry = zipIn.getNextEntry();

            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();
                // Entries are matched by name suffix, so the template's own path for the flow
                // model is kept and only its content is replaced by bpmnModel.
                if (sourceFileName.endsWith(".iflw")) {
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(bpmnModel);
                } else if (sourceFileName.endsWith("MANIFEST.MF")) {
                    // Manifest reads zipIn only up to the end of the current entry, so the
                    // template's manifest is parsed and its other attributes carry over.
                    Manifest manifest = new Manifest(zipIn);

                    // Putting into the main attributes overwrites any value the template had.
                    // Example: technical name Order_Flow gives Bundle-SymbolicName "Order_Flow;
                    // singleton:=true".
                    manifest.getMainAttributes().put(
                        new Attributes.Name("Bundle-SymbolicName"),
                        String.format("%s; singleton:=true", iflowTechnicalName)
                    );
                    manifest.getMainAttributes().put(
                        new Attributes.Name("Origin-Bundle-SymbolicName"),
                        iflowTechnicalName
                    );
                    manifest.getMainAttributes().put(
                        new Attributes.Name("Origin-Bundle-Name"),
                        iflowDisplayedName
                    );
                    manifest.getMainAttributes().put(
                        new Attributes.Name("Bundle-Name"),
                        iflowDisplayedName
                    );
                    List<String> requireCapabilityList = new ArrayList<>();
                    // The LOCAL_PROCESSES profile always references the GarravanMigration script
                    // collection, ahead of any linked collections.
                    if (ProfileType.LOCAL_PROCESSES.equals(migrationOptions.getProfileType())) {
                        requireCapabilityList.add(
                            String.format(
                                "scriptcollection.%s;resolution:=optional;bundleType:String=\"ScriptCollection\";source:String=\"reference\"",
                                "GarravanMigration"
                            )
                        );
                    }
                    // Order in the header: the migration collection if any, then linked script
                    // collections, then function libraries, each marked optional and by reference.
                    for (String linkedScriptCollectionName : linkedScriptCollectionNames) {
                        requireCapabilityList.add(
                            String.format(
                                "scriptcollection.%s;resolution:=optional;bundleType:String=\"ScriptCollection\";source:String=\"reference\"",
                                linkedScriptCollectionName
                            )
                        );
                    }
                    for (String cpiFunctionLibrariesName : cpiFunctionLibrariesNames) {
                        requireCapabilityList.add(
                            String.format(
                                "functionlibraries.%s;resolution:=optional;bundleType:String=\"FunctionLibraries\";source:String=\"reference\"",
                                cpiFunctionLibrariesName
                            )
                        );
                    }
                    // If no references were collected, join yields an empty string, so
                    // Require-Capability is still written, with no value.
                    manifest.getMainAttributes().put(
                        new Attributes.Name("Require-Capability"),
                        StringUtils.join(requireCapabilityList, ",")
                    );
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    Java8ManifestWriter.write(manifest, zipOut);
                } else if (sourceFileName.endsWith("parameters.prop")) {

                    // The template's own parameters.prop content is never read. Its entry is
                    // rebuilt only from iflowExternalParameters, one key=value line per entry, in
                    // the map's iteration order.
                    StringBuilder externalParametersBuilder = new StringBuilder();
                    for (Map.Entry<String, String> entry : iflowExternalParameters.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // Backslashes are doubled because properties readers treat a single
                        // backslash as an escape; for example, a value of C:\tmp is written as
                        // C:\\tmp.
                        String valueWithEscapedSymbols = value.replace("\\", "\\\\");
                        externalParametersBuilder.append(key).append("=").append(valueWithEscapedSymbols).append("\n");
                    }
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(externalParametersBuilder.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    // IOUtils.toByteArray stops at the end of the current zip entry, so each entry
                    // is copied whole. A fresh ZipEntry carries over only the name, not timestamps
                    // or comments.
                    byte[] entry = IOUtils.toByteArray(zipIn);
                    zipOut.putNextEntry(new ZipEntry(sourceFileName));
                    zipOut.write(entry);
                }
                // Closing the input entry skips any bytes left unread, such as the template's
                // .iflw or parameters.prop content.
                zipIn.closeEntry();
                zipOut.closeEntry();
                sourceEntry = zipIn.getNextEntry();
            }

            // A fresh, empty path list is passed, so the template entries copied above are not in
            // it. A converted resource at a template path makes ZipOutputStream throw a
            // duplicate-entry ZipException, which the catch below reports.
            addAllConversionResults(resourceConversionResults, new ArrayList<>(), zipOut);

            // The converter jar is added under src/main/resources/lib/ only when there is at least
            // one groovy script.
            if (CollectionUtils.isNotEmpty(fileContentConverterData.getGroovyScriptDataList())) {
                addFileContentConvertorGroovyScripts(fileContentConverterData.getGroovyScriptDataList(), zipOut);
                String resourcePath = String.format("src/main/resources/lib/%s", fileContentConverterData.getContentConverterJarName());
                zipOut.putNextEntry(new ZipEntry(resourcePath));
                zipOut.write(fileContentConverterData.getContentConverterJar());
                zipOut.closeEntry();
            }

            // Static resources go under src/main/resources/ by name, without any check against
            // paths already written.
            for (StaticResource staticResource : staticResources) {
                String resourcePath = "src/main/resources/" + staticResource.getName();
                zipOut.putNextEntry(new ZipEntry(resourcePath));
                zipOut.write(staticResource.getPayload());
                zipOut.closeEntry();
            }

            // finish writes the zip central directory, so it must come before reading baos;
            // otherwise the archive bytes would be incomplete.
            zipOut.finish();
            return baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while building bundled model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while building bundled model: " + ex.getMessage(), ex);
        }
    }

    /**
     * resourcePaths is both input and output: paths already in it are skipped, and every path
     * written is added to it. Side resources from mappings are merged into maps keyed by file
     * name, so when two mappings bring the same name, the one processed last wins. They are
     * written after all primary entries: xsd, then wsdl, then script.
     */
    private static void addAllConversionResults(
        List<ResourceConversionResult> resourceConversionResults,
        List<String> resourcePaths,
        ZipOutputStream zipOut
    ) throws IOException {
        Map<String, byte[]> allDependentSchemas = new HashMap<>();
        Map<String, byte[]> allScripts = new HashMap<>();
        Map<String, byte[]> allWsdlPayloads = new HashMap<>();
        for (ResourceConversionResult resourceConversionResult : resourceConversionResults) {
            switch (resourceConversionResult.getType()) {
                case MESSAGE_MAPPING:
                    addMessageMapping(
                        (MessageMappingConversionResult) resourceConversionResult,
                        allDependentSchemas,
                        allScripts,
                        allWsdlPayloads,
                        resourcePaths,
                        zipOut
                    );
                    break;
                // For these types, a null or empty payload still marks the path as taken but
                // writes no entry. closeEntry with no open entry does nothing.
                case JAVA_PROGRAM:
                case XSL_PROGRAM:
                case IMPORTED_ARCHIVE:
                    String resourcePath = resourceConversionResult.getResourcePath();
                    if (!resourcePaths.contains(resourcePath)) {
                        resourcePaths.add(resourcePath);
                        byte[] payload = resourceConversionResult.getPayload();
                        if (ArrayUtils.isNotEmpty(payload)) {
                            zipOut.putNextEntry(new ZipEntry(resourcePath));
                            zipOut.write(payload);
                        }
                        zipOut.closeEntry();
                    }
                    break;
                // Result types not listed here are ignored and add nothing to the archive.
                default:
                    break;
            }
        }
        addResources(
            allDependentSchemas, "src/main/resources/xsd/", zipOut, resourcePaths
        );
        addResources(
            allWsdlPayloads, "src/main/resources/wsdl/", zipOut, resourcePaths
        );
        addResources(
            allScripts, "src/main/resources/script/", zipOut, resourcePaths
        );
    }

    /**
     * Converted resources are written first and their paths recorded. Each old entry is then
     * copied unless its name matches one of those paths, so at any path P the new content replaces
     * the old. Errors are rethrown as ApplicationModelException.
     */
    public static byte[] addResources(List<ResourceConversionResult> resourceConversionResults, byte[] oldBundledModel) {
        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(oldBundledModel);
            ZipInputStream zipIn = new ZipInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(baos)
        ) {
            ZipEntry sourceEntry = zipIn.getNextEntry();
            List<String> resourcePaths = new ArrayList<>();

            addAllConversionResults(resourceConversionResults, resourcePaths, zipOut);

            while (sourceEntry != null) {
                String sourceFileName = sourceEntry.getName();

                // A replaced entry is skipped without reading it; getNextEntry closes the current
                // entry itself, so no closeEntry is needed here.
                if (resourcePaths.contains(sourceFileName)) {
                    sourceEntry = zipIn.getNextEntry();
                    continue;
                }

                byte[] entry = IOUtils.toByteArray(zipIn);
                zipOut.putNextEntry(new ZipEntry(sourceFileName));
                zipOut.write(entry);
                zipIn.closeEntry();
                zipOut.closeEntry();

                sourceEntry = zipIn.getNextEntry();
            }
            zipOut.finish();
            return baos.toByteArray();
        } catch (Exception ex) {
            log.error("Error occurred while adding resources to the bundled model: " + ex.getMessage(), ex);
            throw new ApplicationModelException("Error occurred while adding resources to the bundled model: " + ex.getMessage(), ex);
        }
    }

    /**
     * A mapping whose path is already taken is skipped entirely, including its schemas, scripts
     * and WSDLs. Otherwise its payload is written, its side resources are merged into the shared
     * maps, and the path is recorded.
     */
    private static void addMessageMapping(
        MessageMappingConversionResult messageMappingConversionResult,
        Map<String, byte[]> allDependentSchemas,
        Map<String, byte[]> allScripts,
        Map<String, byte[]> allWsdlPayloads,
        List<String> resourcePaths,
        ZipOutputStream zipOut
    ) throws IOException {
        String resourcePath = messageMappingConversionResult.getResourcePath();
        if (resourcePaths.contains(resourcePath)) {
            return;
        }
        zipOut.putNextEntry(new ZipEntry(resourcePath));
        zipOut.write(messageMappingConversionResult.getPayload());
        zipOut.closeEntry();

        allDependentSchemas.putAll(messageMappingConversionResult.getDependentSchemas());
        allScripts.putAll(messageMappingConversionResult.getUserDefinedFunctionsGroovyScripts());
        allWsdlPayloads.putAll(messageMappingConversionResult.getWsdlPayloads());
        resourcePaths.add(resourcePath);
    }

    /**
     * Each entry is written at folderPath plus its key, and folderPath ends with a slash; for
     * example, key Order.xsd under src/main/resources/xsd/ becomes
     * src/main/resources/xsd/Order.xsd. Paths already recorded are skipped, and each written path
     * is recorded.
     */
    private static void addResources(
        Map<String, byte[]> resourcesMap,
        String folderPath,
        ZipOutputStream zipOut,
        List<String> resourcePaths
    ) throws IOException {
        for (Map.Entry<String, byte[]> entry : resourcesMap.entrySet()) {
            String resourcePath = String.format("%s%s", folderPath, entry.getKey());
            if (resourcePaths.contains(resourcePath)) {
                continue;
            }
            zipOut.putNextEntry(new ZipEntry(resourcePath));
            zipOut.write(entry.getValue());
            zipOut.closeEntry();
            resourcePaths.add(resourcePath);
        }
    }

    /**
     * Unlike the other writers, this one neither checks nor records a path list. Scripts with
     * empty content are skipped, and the following closeEntry then has no entry to close.
     */
    private static void addFileContentConvertorGroovyScripts(
        List<FileContentConverterData.GroovyScriptData> groovyScriptDataList,
        ZipOutputStream zipOut
    ) throws IOException {
        for (FileContentConverterData.GroovyScriptData groovyScriptData : groovyScriptDataList) {
            byte[] payload = groovyScriptData.getGroovyScriptContent();
            if (ArrayUtils.isNotEmpty(payload)) {
                String resourcePath = "src/main/resources/script/" + groovyScriptData.getGroovyScriptName();
                zipOut.putNextEntry(new ZipEntry(resourcePath));
                zipOut.write(payload);
            }
            zipOut.closeEntry();
        }
    }
}
