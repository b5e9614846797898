/*
 * Builds the migration-check archives for an integration object or an operation mapping. Both
 * paths hand the request, the resource inputs, the object's data and an identifier to
 * ConversionArchiveData, together with a shared indenting ObjectMapper and the configured archive
 * directory, and return the result of its buildArchive. A separate debugging helper writes a
 * bundled model into that same directory as a temporary file, adds it to an existing zip, and then
 * deletes the temporary file.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Component
public class ConversionArchiveDataComponent {

    private static final Logger log = LoggerFactory.getLogger(ConversionArchiveDataComponent.class);

    /**
     * Directory for archives and temporary files. It defaults to the relative path
     * pi-to-cpi-archives, which is resolved against the working directory.
     */
    private String piToCpiArchivesPath;
    /**
     * Indenting JSON mapper chosen by qualifier and passed into every ConversionArchiveData.
     */
    private ObjectMapper objectMapper;

    public ConversionArchiveDataComponent(
            @Value("${irt.config.pi-to-cpi-archives:pi-to-cpi-archives}") String piToCpiArchivesPath,
            @Qualifier("jsonObjectMapperWithIndentOutput") ObjectMapper objectMapper
    ) {
        this.piToCpiArchivesPath = piToCpiArchivesPath;
        this.objectMapper = objectMapper;
    }

    /**
     * The integrated configuration's id, converted to a string, becomes the archive identifier.
     */
    public String buildArchiveForIntegrationObject(
            MigrationCheckRequest migrationCheckRequest,
            List<ResourceConversionInputData> resourceConversionInputDataList,
            ConversionInputData conversionInputData
    ) throws IOException {
        ConversionArchiveData conversionArchiveData = new ConversionArchiveData(
                migrationCheckRequest,
                resourceConversionInputDataList,
                conversionInputData,
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString(),
                objectMapper,
                piToCpiArchivesPath
        );
        return conversionArchiveData.buildArchive();
    }

    /**
     * The identifier is the part of the tracked object's name before the first '|'. For example,
     * "OM_Order|urn:ns" gives "OM_Order". StringUtils.split skips empty tokens, so "|OM_Order"
     * also gives "OM_Order".
     */
    public String buildArchiveForOperationMapping(
            OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
            List<ResourceConversionInputData> resourceConversionInputDataList,
            TrackedObject operationMappingTrackedObject,
            OperationMappingEntity operationMappingEntity
    ) throws IOException {
        ConversionArchiveData conversionArchiveData = new ConversionArchiveData(
                operationMappingMigrationCheckRequest,
                resourceConversionInputDataList,
                operationMappingEntity,
                StringUtils.split(operationMappingTrackedObject.getName(), "|")[0],
                objectMapper,
                piToCpiArchivesPath
        );
        return conversionArchiveData.buildArchive();
    }

    /**
     * Failures in creating, writing or adding the file are only logged as warnings, so a debugging
     * artifact never stops the caller. Only an IOException from the final delete propagates.
     */
    public void writeBundledModelToArchiveForDebugging(
            ZipFile zipFile, byte[] bundledModel, String iflowTechnicalName) throws IOException {
        File bundledArchive = null;
        try {
            // createFile fails if iflowTechnicalName.zip already exists. That failure is caught
            // below, and because the variable stays null, the existing file is not deleted.
            bundledArchive = Files.createFile(
                    Paths.get(piToCpiArchivesPath, format("%s.zip", iflowTechnicalName))
            ).toFile();
            FileUtils.writeByteArrayToFile(bundledArchive, bundledModel);
            zipFile.addFile(bundledArchive);
        } catch (Exception ex) {
            log.warn(format("Can't add bundledArchive to %s", zipFile.getFile().getName()), ex);
        } finally {
            // The temporary file is removed whether or not adding it to the zip succeeded.
            if (bundledArchive != null) {
                Files.deleteIfExists(bundledArchive.toPath());
            }
        }
    }

    public String getPiToCpiArchivesPath() {
        return piToCpiArchivesPath;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
