/*
 * Computes MD5 fingerprints of model bundles, either over the raw bytes or, for zipped bundles,
 * over normalized per-entry hashes. The archive path reads each entry, blanks or drops content
 * that varies between otherwise equal bundles, hashes each entry, collects the hashes sorted by
 * entry name, and hashes their joined form. Both methods catch any exception, log it with the
 * object's technical name and return null in place of a fingerprint.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintUtils {

    private static final Logger log = LoggerFactory.getLogger(FingerprintUtils.class);

    public static String calculateFingerprintForArchivedBundleModel(CpiObjectModel cpiObjectModel) {
        try {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(cpiObjectModel.getBundledModel())) {
                try (ZipInputStream zipIn = new ZipInputStream(bais)) {
                    // Sorting by entry name makes the result independent of the order in which
                    // entries appear in the zip; the names themselves never enter the final hash,
                    // only the order they impose.
                    Map<String, String> fileNameToMd5Hex = new TreeMap<>();
                    ZipEntry sourceEntry;
                    while ((sourceEntry = zipIn.getNextEntry()) != null) {
                        String sourceFileName = sourceEntry.getName();
                        if (sourceFileName.endsWith(".iflw")) {
                            String bpmnModel = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                            // Blanks every id attribute value, so <task id="Task_1" name="x">
                            // becomes <task id="" name="x">, and models that differ only in ids
                            // hash the same; the \b keeps names such as xid from matching.
                            bpmnModel = bpmnModel.replaceAll("\\bid=\"[^\"]*\"", "id=\"\"");
                            String md5Hex = DigestUtils.md5Hex(bpmnModel);
                            fileNameToMd5Hex.put(sourceFileName, md5Hex);
                        } else if (sourceFileName.endsWith("metainfo.prop")) {
                            String metainfoFileContent = IOUtils.toString(zipIn, StandardCharsets.UTF_8);
                            StringBuilder metainfoBuilder = new StringBuilder();
                            // Splits on "\n", drops lines starting with "#",
                            // and joins the rest without separators before hashing.
                            for (String line : metainfoFileContent.split("\n")) {
                                if (!line.startsWith("#")) {
                                    metainfoBuilder.append(line);
                                }
                            }
                            // Lines keep any trailing "\r", so a file with CRLF endings hashes
                            // differently from the same text with LF endings.
                            String md5Hex = DigestUtils.md5Hex(metainfoBuilder.toString());
                            fileNameToMd5Hex.put(sourceFileName, md5Hex);
                        } else if (sourceFileName.endsWith("MANIFEST.MF")) {
                            // Only the main section's attributes are read; per-entry sections of
                            // the manifest do not affect the hash.
                            Manifest manifest = new Manifest(zipIn);
                            StringBuilder manifestBuilder = new StringBuilder();
                            for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
                                Attributes.Name key = (Attributes.Name) entry.getKey();
                                String attributeName = key.toString();
                                // These name, version, capability and modified-date headers are
                                // left out, so bundles that differ only in them share a
                                // fingerprint; the attributes kept are joined as "Name: value"
                                // with no separator between them.
                                if (!Arrays.asList(
                                        "Bundle-SymbolicName",
                                        "Origin-Bundle-SymbolicName",
                                        "Origin-Bundle-Name",
                                        "Bundle-Name",
                                        "Bundle-Version",
                                        "Provide-Capability",
                                        "Origin-ModifiedDate"
                                ).contains(attributeName)) {
                                    manifestBuilder
                                            .append(attributeName)
                                            .append(": ")
                                            .append(entry.getValue().toString());
                                }
                            }
                            String md5Hex = DigestUtils.md5Hex(manifestBuilder.toString());
                            fileNameToMd5Hex.put(sourceFileName, md5Hex);
                        } else if (!sourceFileName.endsWith("parameters.prop")) {
                            String md5Hex = DigestUtils.md5Hex(zipIn);
                            fileNameToMd5Hex.put(sourceFileName, md5Hex);
                        }
                        // Skips any unread data of the current entry, such as a skipped
                        // parameters.prop, before the next entry is read.
                        zipIn.closeEntry();
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String value : fileNameToMd5Hex.values()) {
                        // Each hash is followed by "-", so hashes a and b give "a-b-", and the MD5
                        // of that string is the result; an archive with no entries hashes the
                        // empty string.
                        stringBuilder.append(value).append("-");
                    }
                    return DigestUtils.md5Hex(stringBuilder.toString());
                }
            }
        } catch (Exception ex) {
            log.error("Error occurred while calculating fingerprint for archived bundle model, object name: {}. Error", cpiObjectModel.getTechnicalName(), ex);
            return null;
        }
    }

    public static String calculateFingerprintForPlainBundleModel(CpiObjectModel cpiObjectModel) {
        try {
            // The plain fingerprint is the MD5 hex of the whole bundle, so any changed byte
            // changes it.
            return DigestUtils.md5Hex(cpiObjectModel.getBundledModel());
        } catch (Exception ex) {
            log.error("Error occurred while calculating fingerprint for plain bundle model, object name: {}. Error", cpiObjectModel.getTechnicalName(), ex);
            return null;
        }
    }
}
