/*
 * Wraps a zipped value mapping bundle and extracts its XML on demand. Instances are built only
 * through create. Each read method scans the archive from the start on every call and returns the
 * first entry whose name ends in .xml. The two read methods differ only in the name paired with
 * the bytes.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.commons.Assert;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueMappingModel extends CpiObjectModel {

    private static final Logger log = LoggerFactory.getLogger(ValueMappingModel.class);

    /**
     * This is the only way to build an instance, because the constructor is private. The byte
     * array is stored as given; null is accepted here but rejected later by the read methods.
     */
    public static ValueMappingModel create(
        String valueMappingTechnicalName,
        byte[] bundledModel
    ) {
        ValueMappingModel valueMappingModel = new ValueMappingModel();
        valueMappingModel.technicalName = valueMappingTechnicalName;
        valueMappingModel.bundledModel = bundledModel;
        return valueMappingModel;
    }

    private ValueMappingModel() {

    }

    @Override
    public String getPayloadExtension() {
        return "xml";
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel)) {
            try (ZipInputStream zipIn = new ZipInputStream(bais)) {

                // Entries are visited in archive order and only the first .xml match is used, so
                // later XML entries are never read.
                ZipEntry sourceEntry = zipIn.getNextEntry();
                while (sourceEntry != null) {

                    String sourceFileName = sourceEntry.getName();
                    if (sourceFileName.endsWith(".xml")) {
                        // Reads until the current entry ends, so the result holds only this
                        // entry's content.
                        byte[] file = IOUtils.toByteArray(zipIn);
                        zipIn.closeEntry();
                        // The name ignores the entry path. With technical name VM_Country and
                        // entry content/map.xml, the key is /VM_Country.xml.
                        return new MutablePair<>(String.format("/%s.xml", technicalName), file);
                    }

                    zipIn.closeEntry();
                    sourceEntry = zipIn.getNextEntry();
                }

                // Reached when the archive has no entries or none ending in .xml. The check is
                // case-sensitive, so .XML does not match.
                throw new ApplicationModelException("Couldn't find value mapping model file in the archive.");

            }
        } catch (Exception exception) {
            // Every failure, including the not-found case above and unreadable zip data, is logged
            // and rethrown as ApplicationModelException with the original as its cause.
            log.error("Error occurred while fetching value mapping model: " + exception.getMessage(), exception);
            throw new ApplicationModelException("Error occurred while fetching value mapping model: " + exception.getMessage(), exception);
        }
    }

    public MutablePair<String, byte[]> getModelFileNameAndContent() {
        Assert.notNull(bundledModel, "Bundled model must be not null!");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bundledModel)) {
            try (ZipInputStream zipIn = new ZipInputStream(bais)) {

                ZipEntry sourceEntry = zipIn.getNextEntry();
                while (sourceEntry != null) {

                    String sourceFileName = sourceEntry.getName();
                    if (sourceFileName.endsWith(".xml")) {
                        byte[] file = IOUtils.toByteArray(zipIn);
                        zipIn.closeEntry();
                        // Unlike getModelXml, this keeps the entry name exactly as found in the
                        // archive, including any directory prefix.
                        return new MutablePair<>(sourceFileName, file);
                    }

                    zipIn.closeEntry();
                    sourceEntry = zipIn.getNextEntry();
                }

                throw new ApplicationModelException("Couldn't find value mapping model file in the archive.");

            }
        } catch (Exception exception) {
            log.error("Error occurred while fetching value mapping model: " + exception.getMessage(), exception);
            throw new ApplicationModelException("Error occurred while fetching value mapping model: " + exception.getMessage(), exception);
        }
    }

    /**
     * Delegates to the inherited replacement method and casts its result back to this type.
     */
    public ValueMappingModel replacePartsOfValueMappingIfNeeds(String oldTechnicalName, String newTechnicalName, String newDisplayedName) {
        return (ValueMappingModel) replacePartsOfCpiObjectModelIfNeeds(oldTechnicalName, newTechnicalName, newDisplayedName);
    }
}
