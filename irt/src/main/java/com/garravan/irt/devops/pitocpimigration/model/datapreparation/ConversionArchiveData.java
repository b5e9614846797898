/*
 * Packs the inputs of one migration check into a zip file and rebuilds them from an unzipped
 * folder with the same layout. buildArchive writes migration-check-request.json at the root, then
 * one folder per resource under message-mappings/, archive-programs/ and imported-archives/, then
 * the conversion/ and operation-mapping/ folders when that data is present. parseFolder reads the
 * same layout back in a fixed order: the request, conversion data and operation mapping data are
 * loaded before the resource lists, because the archive-program reader needs those mapping
 * entities to rebuild each program's name and type. The writers and the readers both build their
 * paths from the file-name constants and folder names below, so a change on one side must be made
 * on the other.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter.formatStringForFileName;

/**
 * Holds either the conversion pair (migrationCheckRequest and conversionInputData) or the
 * operation-mapping pair (its request and entity), depending on the constructor used; the writers
 * skip a folder whose field is null.
 */
public class ConversionArchiveData {

    private static final Logger log = LoggerFactory.getLogger(ConversionArchiveData.class);

    /**
     * FastDateFormat is immutable and thread-safe, so one shared instance is enough; the text it
     * produces passes through formatStringForFileName before it becomes part of the zip name.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_FILE_NAME = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss");

    /**
     * Entry names inside each resource folder; parsing looks for exactly these names, so renaming
     * one means archives written with the old name no longer parse.
     */
    private static final String MESSAGE_MAPPING_DESCRIPTOR_XML = "message-mapping-descriptor.xml";
    private static final String MESSAGE_MAPPING_PAYLOAD_XML = "message-mapping-payload.xml";
    private static final String ARCHIVE_PROGRAM_PAYLOAD_XML = "archive-program-payload.xml";
    private static final String IMPORTED_ARCHIVE_PAYLOAD_XML = "imported-archive-payload.xml";
    private static final String FUNCTION_LIBRARY_XML = "function-library.xml";
    private static final String ESR_OBJECT_JSON = "esr-object.json";
    private static final String MESSAGE_MAPPING_METADATA = "message-mapping-metadata.json";
    private static final String IMPORTED_ARCHIVE_METADATA = "imported-archive-metadata.json";
    private static final String EXTERNAL_DEFINITION_METADATA = "external-definition-metadata.json";
    private static final String RFC_MESSAGE_XML = "rfc-message.xml";
    private static final String RFC_MESSAGE_OID_TXT = "rfc-message-oid.txt";
    private static final String XI_OBJECT_PAYLOAD_XML = "xi-object-payload.xml";
    private static final String WSDL_PAYLOAD_XML = "wsdl-payload.xml";
    private static final String CONVERSION_INPUT_METADATA_JSON = "conversion-input-metadata.json";
    private static final String OPERATION_MAPPING_ENTITY_JSON = "operation-mapping-entity.json";
    private static final String OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_JSON = "operation-mapping-migration-check-request.json";
    private static final String CPI_FUNC_LIB_PAYLOAD_JAVA = "CpiFuncLib.java";
    private static final String CPI_FUNC_LIB_METADATA = "cpi-func-lib-metadata.json";
    private static final String MIGRATION_CHECK_REQUEST_JSON = "migration-check-request.json";

    /**
     * Base of the zip file name; after parseFolder it is set only when conversion data exists and
     * otherwise stays null.
     */
    private String objectName;

    /**
     * Written at the archive root, and read back with no existence check, so every parsed folder
     * must contain migration-check-request.json.
     */
    private MigrationCheckRequest migrationCheckRequest;

    /**
     * Set by the operation-mapping constructor, or read from operation-mapping/ when parsing;
     * written only when operationMappingEntity is non-null.
     */
    private OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    /**
     * Mixes message mappings, archive programs and imported archives; entries are told apart by
     * getType() when written, and after parsing they come in that category order.
     */
    private List<ResourceConversionInputData> resourceConversionInputDataList;

    /**
     * When non-null, its operation mapping entity map is the source the archive-program reader
     * searches; otherwise only operationMappingEntity is searched.
     */
    private ConversionInputData conversionInputData;

    private OperationMappingEntity operationMappingEntity;
    private ObjectMapper objectMapper;
    /**
     * Output directory for buildArchive, and the root of the unzipped folder for parseFolder.
     */
    private String basePath;

    /**
     * Conversion-check form; the operation-mapping fields stay null, so
     * writeOperationMappingEntity adds nothing to the zip.
     */
    public ConversionArchiveData(
        MigrationCheckRequest migrationCheckRequest,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        ConversionInputData conversionInputData,
        String objectName,

        ObjectMapper objectMapper,
        String basePath) {
        this.migrationCheckRequest = migrationCheckRequest;
        this.resourceConversionInputDataList = resourceConversionInputDataList;
        this.conversionInputData = conversionInputData;
        this.objectName = objectName;
        this.objectMapper = objectMapper;
        this.basePath = basePath;
    }

    /**
     * Operation-mapping form; conversionInputData stays null, so writeConversionInputData adds
     * nothing and parsed archive programs are matched against this single entity.
     */
    public ConversionArchiveData(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        OperationMappingEntity operationMappingEntity,
        String objectName,
        ObjectMapper objectMapper,
        String basePath) {
        this.operationMappingMigrationCheckRequest = operationMappingMigrationCheckRequest;
        this.resourceConversionInputDataList = resourceConversionInputDataList;
        this.operationMappingEntity = operationMappingEntity;
        this.objectName = objectName;
        this.objectMapper = objectMapper;
        this.basePath = basePath;
    }

    /**
     * Leaves every data field null; parseFolder fills them afterwards through initMainFields.
     */
    public ConversionArchiveData(String basePath, ObjectMapper objectMapper) {
        this.basePath = basePath;
        this.objectMapper = objectMapper;
    }

    /**
     * Any missing required file makes the FileUtils reads throw, so the caller gets an exception
     * instead of a partly filled object.
     */
    public static ConversionArchiveData parseFolder(String basePath, ObjectMapper objectMapper) throws Exception {
        ConversionArchiveData conversionArchiveData = new ConversionArchiveData(basePath, objectMapper);
        conversionArchiveData.basePath = basePath;
        conversionArchiveData.objectMapper = objectMapper;
        // Must run before initIcoName, which reads the conversionInputData loaded here.
        conversionArchiveData.initMainFields(basePath);
        conversionArchiveData.initIcoName(conversionArchiveData);
        return conversionArchiveData;
    }

    /**
     * Returns only the zip file name, not its full path; the file is placed directly under
     * basePath. mkdir creates only the last path element, so the parent of basePath must already
     * exist. The name has one-second resolution: building the same object twice within one second
     * yields the same name, and FileOutputStream replaces that file.
     */
    public String buildArchive() throws IOException {
        File directory = new File(basePath);
        if (!directory.exists()) {
            directory.mkdir();
        }
        // Produces "<formatted objectName>-<formatted timestamp>.zip", the timestamp following the
        // dd-MM-yyyy HH:mm:ss pattern before it is formatted for a file name.
        String archiveName = String.format("%s-%s.zip",
            formatStringForFileName(objectName),
            formatStringForFileName(DATE_FORMAT_FOR_FILE_NAME.format(new Date())));
        Path archivePath = Paths.get(directory.getPath(), archiveName);

        // Resources close in reverse order, zout before fout; closing zout writes the zip central
        // directory, so the file is a complete archive only after this block ends.
        try (FileOutputStream fout = new FileOutputStream(archivePath.toString());
             ZipOutputStream zout = new ZipOutputStream(fout)) {
            // The call order fixes the entry order: root request, resource folders, conversion
            // folder, then operation-mapping folder.
            writeMigrationCheckRequest(zout);
            writeResourceConversionInputData(zout);
            writeConversionInputData(zout);
            writeOperationMappingEntity(zout);
        }

        return archiveName;
    }

    /**
     * parseFolder passes this same object, so the null check on the parameter and the read of the
     * field refer to the same conversion data.
     */
    private void initIcoName(ConversionArchiveData conversionArchiveData) {
        if (conversionArchiveData.getConversionInputData() == null) return;
        // The zip name of a parsed conversion archive becomes the integrated configuration ID in
        // string form, not the name used when the archive was first built.
        this.objectName = conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString();
    }

    /**
     * Missing conversion/ or operation-mapping/ folders leave those fields null, and missing
     * resource folders add nothing; only the root request file is required.
     */
    private void initMainFields(String unzippedFolderPath) throws Exception {
        // The conversion and operation-mapping data are read before the resource lists below,
        // because buildArchiveProgramInputDataList reads these fields.
        this.migrationCheckRequest = readMigrationCheckRequest(Paths.get(unzippedFolderPath));
        this.conversionInputData = buildConversionInputData(Paths.get(unzippedFolderPath, "conversion"));
        this.operationMappingEntity = buildOperationMappingEntity(Paths.get(unzippedFolderPath, "operation-mapping"));
        this.operationMappingMigrationCheckRequest = buildOperationMappingMigrationCheckRequest(Paths.get(unzippedFolderPath, "operation-mapping"));

        // A fresh list replaces whatever the constructor set; the three addAll calls fix the
        // category order.
        this.resourceConversionInputDataList = new ArrayList<>();
        this.resourceConversionInputDataList.addAll(buildMessageMappingTestDataList(Paths.get(unzippedFolderPath, "message-mappings")));
        this.resourceConversionInputDataList.addAll(buildArchiveProgramInputDataList(Paths.get(unzippedFolderPath, "archive-programs")));
        this.resourceConversionInputDataList.addAll(buildImportedArchiveInputDataList(Paths.get(unzippedFolderPath, "imported-archives")));
    }

    private void writeMigrationCheckRequest(ZipOutputStream zout) throws IOException {
        addEntryToArchive(zout, MIGRATION_CHECK_REQUEST_JSON, objectMapper.writeValueAsBytes(migrationCheckRequest));
    }

    /**
     * Only the payload is written, with no metadata file; when parsed, the program's full name and
     * type are recovered by matching the folder name against the operation mapping entities.
     */
    private void writeArchiveProgramInputData(ArchiveProgramInputData archiveProgramInputData, ZipOutputStream zout, Set<String> archiveProgramBasePaths) throws IOException {
        String archiveProgramBasePath = String.format("archive-programs/%s", formatStringForFileName(archiveProgramInputData.getArchiveProgramName()));
        // ZipOutputStream throws on a duplicate entry name, so a program already written under the
        // same formatted name is skipped; the first entry in the list wins.
        if (archiveProgramBasePaths.contains(archiveProgramBasePath)) {
            return;
        }
        archiveProgramBasePaths.add(archiveProgramBasePath);
        addEntryToArchive(zout, String.format("%s/%s", archiveProgramBasePath, ARCHIVE_PROGRAM_PAYLOAD_XML), archiveProgramInputData.getArchiveProgramPayload());
    }

    private void writeImportedArchiveInputData(ZipOutputStream zout, Set<String> archiveProgramBasePaths, ImportedArchiveInputData importedArchiveInputData) throws IOException {
        // The folder name comes from the metadata's formatted name, which is then serialized into
        // the folder so the reader can rebuild it.
        String importedArchiveBasePath = String.format("imported-archives/%s", importedArchiveInputData.getImportedArchiveMetadata().getFormattedName());
        if (archiveProgramBasePaths.contains(importedArchiveBasePath)) {
            return;
        }
        archiveProgramBasePaths.add(importedArchiveBasePath);
        addEntryToArchive(zout, String.format("%s/%s", importedArchiveBasePath, IMPORTED_ARCHIVE_METADATA), objectMapper.writeValueAsBytes(importedArchiveInputData.getImportedArchiveMetadata()));
        addEntryToArchive(zout, String.format("%s/%s", importedArchiveBasePath, IMPORTED_ARCHIVE_PAYLOAD_XML), importedArchiveInputData.getImportedArchivePayload());
    }

    /**
     * Only MESSAGE_MAPPING, XSL_PROGRAM, JAVA_PROGRAM and IMPORTED_ARCHIVE have cases, so an entry
     * of any other type writes nothing. Each key carries its category prefix, so entries of
     * different categories never collide in the shared set.
     */
    private void writeResourceConversionInputData(ZipOutputStream zout) throws IOException {
        // shared across all resource types so that each archive folder is written only once
        Set<String> basePaths = new HashSet<>();
        for (ResourceConversionInputData resourceConversionInputData : resourceConversionInputDataList) {
            switch (resourceConversionInputData.getType()) {
                case MESSAGE_MAPPING:
                    writeMessageMappingInputData((MessageMappingInputData) resourceConversionInputData, basePaths, zout);
                    break;
                case XSL_PROGRAM:
                case JAVA_PROGRAM:
                    writeArchiveProgramInputData((ArchiveProgramInputData) resourceConversionInputData, zout, basePaths);
                    break;
                case IMPORTED_ARCHIVE:
                    writeImportedArchiveInputData(zout, basePaths, (ImportedArchiveInputData) resourceConversionInputData);
                    break;
            }
        }
    }

    /**
     * Lays out one message mapping folder: metadata, descriptor and payload at its root, then one
     * subfolder per kind of dependency (EXTERNAL_DEFINITION, FUNCTION_LIBRARY, IDOC, RFC_MESSAGE,
     * MESSAGE_TYPE, CPI_FUNC_LIB), which is the layout buildMessageMappingTestDataList reads back.
     */
    private void writeMessageMappingInputData(
        MessageMappingInputData messageMappingInputData,
        Set<String> messageMappingBasePaths,
        ZipOutputStream zout
    ) throws IOException {
        String messageMappingBasePath = String.format("message-mappings/%s", messageMappingInputData.getMessageMappingMetadata().getFormattedMessageMappingName());
        // A later entry with the same formatted mapping name is skipped entirely, dependencies
        // included, since writing it again would repeat entry names.
        if (messageMappingBasePaths.contains(messageMappingBasePath)) {
            return;
        }
        messageMappingBasePaths.add(messageMappingBasePath);
        addEntryToArchive(zout, String.format("%s/%s", messageMappingBasePath, MESSAGE_MAPPING_METADATA), objectMapper.writeValueAsBytes(messageMappingInputData.getMessageMappingMetadata()));
        addEntryToArchive(zout, String.format("%s/%s", messageMappingBasePath, MESSAGE_MAPPING_DESCRIPTOR_XML), messageMappingInputData.getPiMessageMappingDescriptor());
        addEntryToArchive(zout, String.format("%s/%s", messageMappingBasePath, MESSAGE_MAPPING_PAYLOAD_XML), messageMappingInputData.getPiMessageMappingPayload());
        // Each external definition gets its own folder named by its formatted metadata name.
        for (ExternalDefinitionEntity externalDefinitionEntity : messageMappingInputData.getExternalDefinitionPayloads()) {
            String externalDefinitionName = formatStringForFileName(externalDefinitionEntity.getExternalDefinitionMetadata().getName());
            addEntryToArchive(zout, String.format("%s/EXTERNAL_DEFINITION/%s/%s", messageMappingBasePath, externalDefinitionName, XI_OBJECT_PAYLOAD_XML), externalDefinitionEntity.getXiObjectPayload());
            // The WSDL entry is written only when a payload is present; the reader loads it only
            // when the metadata's hasExternalImports flag is set, so the two must agree or the
            // read fails.
            if (externalDefinitionEntity.getExternalWsdlPayload() != null) {
                addEntryToArchive(zout, String.format("%s/EXTERNAL_DEFINITION/%s/%s", messageMappingBasePath, externalDefinitionName, WSDL_PAYLOAD_XML), externalDefinitionEntity.getExternalWsdlPayload());
            }
            addEntryToArchive(zout, String.format("%s/EXTERNAL_DEFINITION/%s/%s", messageMappingBasePath, externalDefinitionName, EXTERNAL_DEFINITION_METADATA), objectMapper.writeValueAsBytes(externalDefinitionEntity.getExternalDefinitionMetadata()));
        }
        // The folder uses the payload entity's name unformatted; the reader sets that name from
        // the folder name, so a parse-and-rebuild keeps the same path. The ESR object key goes
        // beside the payload as JSON so the map can be rebuilt.
        for (Map.Entry<ESRObject, PayloadEntity> entry : messageMappingInputData.getFunctionLibraryEsrObjectToPayloadMap().entrySet()) {
            ESRObject esrObject = entry.getKey();
            PayloadEntity payloadEntity = entry.getValue();
            addEntryToArchive(zout, String.format("%s/FUNCTION_LIBRARY/%s/%s", messageMappingBasePath, payloadEntity.getName(), FUNCTION_LIBRARY_XML), payloadEntity.getPayload());
            addEntryToArchive(zout, String.format("%s/FUNCTION_LIBRARY/%s/%s", messageMappingBasePath, payloadEntity.getName(), ESR_OBJECT_JSON), objectMapper.writeValueAsBytes(esrObject));
        }
        // IDocs are flat files directly under IDOC, not subfolders, which is why the reader lists
        // that folder without a directory filter.
        for (PayloadEntity idocPayloadEntity : messageMappingInputData.getIDocPayloads()) {
            addEntryToArchive(zout, String.format("%s/IDOC/%s.xml", messageMappingBasePath, idocPayloadEntity.getName()), idocPayloadEntity.getPayload());
        }
        // The map key (the OID) is stored in its own text file because the folder is named by the
        // payload name, not the OID.
        for (Map.Entry<String, PayloadEntity> entry : messageMappingInputData.getRfcMessageOidToRfcMessagePayloadMap().entrySet()) {
            String rfcMessageOid = entry.getKey();
            PayloadEntity payloadEntity = entry.getValue();
            addEntryToArchive(zout, String.format("%s/RFC_MESSAGE/%s/%s", messageMappingBasePath, payloadEntity.getName(), RFC_MESSAGE_XML), payloadEntity.getPayload());
            addEntryToArchive(zout, String.format("%s/RFC_MESSAGE/%s/%s", messageMappingBasePath, payloadEntity.getName(), RFC_MESSAGE_OID_TXT), rfcMessageOid.getBytes(StandardCharsets.UTF_8));
        }
        // Both the XI object and the WSDL payload are written for every message type; the reader
        // requires both files.
        for (MessageTypeWithWsdl messageTypeWithWsdl : messageMappingInputData.getMessageTypeWithWsdlList()) {
            String messageTypeName = formatStringForFileName(messageTypeWithWsdl.getMessageTypeName());
            addEntryToArchive(zout, String.format("%s/MESSAGE_TYPE/%s/%s", messageMappingBasePath, messageTypeName, XI_OBJECT_PAYLOAD_XML), messageTypeWithWsdl.getXiObjectPayload());
            addEntryToArchive(zout, String.format("%s/MESSAGE_TYPE/%s/%s", messageMappingBasePath, messageTypeName, WSDL_PAYLOAD_XML), messageTypeWithWsdl.getWsdlPayload());
        }
        for (CpiFunctionLibraryEntity cpiFunctionLibraryEntity : messageMappingInputData.getCpiFunctionLibraryEntities()) {
            // Folder name joins the function libraries name and the Java class name with a hyphen
            // before formatting, so two classes of one library get separate folders.
            String cpiFunctionLibraryEntityFolderName = formatStringForFileName(String.format("%s-%s", cpiFunctionLibraryEntity.getFunctionLibrariesName(), cpiFunctionLibraryEntity.getJavaClassName()));
            addEntryToArchive(zout, String.format("%s/CPI_FUNC_LIB/%s/%s", messageMappingBasePath, cpiFunctionLibraryEntityFolderName, CPI_FUNC_LIB_PAYLOAD_JAVA), cpiFunctionLibraryEntity.getPayload());
            // The whole entity is serialized as metadata; when read back, the payload from
            // CpiFuncLib.java is set on the parsed entity afterwards.
            addEntryToArchive(zout, String.format("%s/CPI_FUNC_LIB/%s/%s", messageMappingBasePath, cpiFunctionLibraryEntityFolderName, CPI_FUNC_LIB_METADATA), objectMapper.writeValueAsBytes(cpiFunctionLibraryEntity));
        }
    }

    /**
     * The conversion data is stored flattened: one metadata JSON plus one entry per payload, each
     * named by its key in the payloads map under conversion/.
     */
    private void writeConversionInputData(ZipOutputStream zout) throws IOException {
        if (conversionInputData == null) {
            return;
        }
        FlatConversionInputData flatConversionInputData = new FlatConversionInputData(conversionInputData);
        addEntryToArchive(zout, String.format("conversion/%s", CONVERSION_INPUT_METADATA_JSON), objectMapper.writeValueAsBytes(flatConversionInputData));
        for (Map.Entry<String, byte[]> entry : flatConversionInputData.getPayloadsMap().entrySet()) {
            addEntryToArchive(zout, String.format("conversion/%s", entry.getKey()), entry.getValue());
        }
    }

    /**
     * Entity and request are written as a pair into operation-mapping/, and
     * buildOperationMappingEntity and buildOperationMappingMigrationCheckRequest read them from
     * that same folder.
     */
    private void writeOperationMappingEntity(ZipOutputStream zout) throws IOException {
        if (operationMappingEntity == null) {
            return;
        }
        addEntryToArchive(zout, String.format("operation-mapping/%s", OPERATION_MAPPING_ENTITY_JSON), objectMapper.writeValueAsBytes(operationMappingEntity));
        addEntryToArchive(zout, String.format("operation-mapping/%s", OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_JSON), objectMapper.writeValueAsBytes(operationMappingMigrationCheckRequest));
    }

    private MigrationCheckRequest readMigrationCheckRequest(Path folderPath) throws IOException {
        byte[] migrationCheckRequestBytes = readFileToByteArray(folderPath.toString(), MIGRATION_CHECK_REQUEST_JSON);
        return objectMapper.readValue(migrationCheckRequestBytes, MigrationCheckRequest.class);
    }

    /**
     * listFiles returns null when the folder is missing, which yields an empty list. Each
     * subfolder name must equal the formatted full name of an ARCHIVE_PROGRAM mapping program in
     * the searched operation mapping entities, since that name is the lookup key.
     */
    private List<ResourceConversionInputData> buildArchiveProgramInputDataList(Path folderPath) throws IOException {
        File[] archiveProgramsDirectories = folderPath.toFile().listFiles(File::isDirectory);
        if (archiveProgramsDirectories == null) {
            return Collections.emptyList();
        }
        Collection<OperationMappingEntity> operationMappingEntities;
        // Conversion data can hold several operation mapping entities, and all of them are
        // searched; without it, only the single operationMappingEntity is.
        if (conversionInputData != null) {
            operationMappingEntities = conversionInputData.getOperationMappingEntityMap().values();
        } else {
            operationMappingEntities = Collections.singleton(operationMappingEntity);
        }
        // Keys use the same formatting as the folder names written by
        // writeArchiveProgramInputData. When two programs format to the same key the merge
        // function keeps the first, matching the writer, which also keeps only the first.
        Map<String, ArchiveProgramEntity> archiveProgramEntityMap = operationMappingEntities.stream()
            .flatMap(operationMappingEntity -> operationMappingEntity.getMappingPrograms().stream())
            .filter(mappingProgram -> mappingProgram.getMappingProgramType().equals("ARCHIVE_PROGRAM"))
            .map(mappingProgram -> (ArchiveProgramEntity) mappingProgram)
            .collect(Collectors.toMap(
                archiveProgramEntity -> formatStringForFileName(archiveProgramEntity.getFullName()),
                Function.identity(),
                (o1, o2) -> o1
            ));
        List<ResourceConversionInputData> archiveProgramInputDataList = new ArrayList<>();
        for (File archiveProgramDirectory : archiveProgramsDirectories) {
            String directoryName = archiveProgramDirectory.getName();
            String archiveProgramDirectoryPath = archiveProgramDirectory.getPath();
            String archiveProgramFullName = archiveProgramEntityMap.get(directoryName).getFullName();
            // The type extracted from the full name picks the subclass: "xsl" gives XSL data,
            // "class" gives Java data, and any other value stops the whole parse with an
            // ApplicationException.
            String mappingProgramType = MigrationUtils.extractMappingProgramType(archiveProgramFullName);

            ArchiveProgramInputData archiveProgramInputData;
            if (mappingProgramType.equals("xsl")) {
                archiveProgramInputData = new XslProgramInputData();
            } else if (mappingProgramType.equals("class")) {
                archiveProgramInputData = new JavaProgramInputData();
            } else {
                throw new ApplicationException("Unsupported mapping program type: " + mappingProgramType);
            }
            // The full, unformatted name is restored, so rebuilding the archive formats it back
            // into the same folder name.
            archiveProgramInputData.setArchiveProgramName(archiveProgramFullName);
            archiveProgramInputData.setArchiveProgramPayload(readFileToByteArray(archiveProgramDirectoryPath, ARCHIVE_PROGRAM_PAYLOAD_XML));
            archiveProgramInputDataList.add(archiveProgramInputData);
        }
        return archiveProgramInputDataList;
    }

    private List<ImportedArchiveInputData> buildImportedArchiveInputDataList(Path folderPath) throws IOException {
        // A missing imported-archives folder yields an empty list; each subfolder must contain
        // both the metadata JSON and the payload XML.
        File[] importedArchivesDirectories = folderPath.toFile().listFiles(File::isDirectory);
        if (importedArchivesDirectories == null) {
            return Collections.emptyList();
        }
        List<ImportedArchiveInputData> importedArchiveInputDataList = new ArrayList<>();
        for (File importedArchiveDirectory : importedArchivesDirectories) {
            String importedArchiveDirectoryPath = importedArchiveDirectory.getPath();

            ImportedArchiveInputData importedArchiveInputData = new ImportedArchiveInputData();
            ImportedArchiveInputData.ImportedArchiveMetadata importedArchiveMetadata = objectMapper.readValue(
                readFileToByteArray(importedArchiveDirectoryPath, IMPORTED_ARCHIVE_METADATA),
                ImportedArchiveInputData.ImportedArchiveMetadata.class
            );
            importedArchiveInputData.setImportedArchiveMetadata(importedArchiveMetadata);
            importedArchiveInputData.setImportedArchivePayload(readFileToByteArray(importedArchiveDirectoryPath, IMPORTED_ARCHIVE_PAYLOAD_XML));
            importedArchiveInputDataList.add(importedArchiveInputData);
        }
        return importedArchiveInputDataList;
    }

    /**
     * Unlike the other resource readers, a missing message-mappings folder is logged as an error,
     * though it still returns an empty list. Each mapping folder needs its metadata, descriptor
     * and payload files; every dependency subfolder is optional, and when one is absent its setter
     * is not called.
     */
    private List<MessageMappingInputData> buildMessageMappingTestDataList(Path folderPath) throws IOException {
        List<MessageMappingInputData> messageMappingInputDataList = new ArrayList<>();
        File[] messageMappingDirectories = folderPath.toFile().listFiles(File::isDirectory);
        if (messageMappingDirectories == null) {
            log.error("Can't find message mappings in {}", folderPath);
            return messageMappingInputDataList;
        }

        for (File messageMappingDirectory : messageMappingDirectories) {
            String messageMappingDirectoryPath = messageMappingDirectory.getPath();

            MessageMappingInputData messageMappingInputData = new MessageMappingInputData();
            MessageMappingInputData.MessageMappingMetadata messageMappingMetadata = objectMapper.readValue(
                readFileToByteArray(messageMappingDirectory.getPath(), MESSAGE_MAPPING_METADATA),
                MessageMappingInputData.MessageMappingMetadata.class
            );
            messageMappingInputData.setMessageMappingMetadata(messageMappingMetadata);
            messageMappingInputData.setPiMessageMappingDescriptor(readFileToByteArray(messageMappingDirectoryPath, MESSAGE_MAPPING_DESCRIPTOR_XML));
            messageMappingInputData.setPiMessageMappingPayload(readFileToByteArray(messageMappingDirectoryPath, MESSAGE_MAPPING_PAYLOAD_XML));

            // No directory filter here: every child is treated as a definition folder, so a plain
            // file in EXTERNAL_DEFINITION makes the metadata read throw.
            File[] externalDefinitions = Paths.get(messageMappingDirectoryPath, "EXTERNAL_DEFINITION").toFile().listFiles();
            if (externalDefinitions != null) {
                List<ExternalDefinitionEntity> externalDefinitionPayloads = new ArrayList<>();
                for (File externalDefinition : externalDefinitions) {
                    ExternalDefinitionEntity.ExternalDefinitionMetadata externalDefinitionMetadata = objectMapper.readValue(
                        readFileToByteArray(externalDefinition.getPath(), EXTERNAL_DEFINITION_METADATA),
                        ExternalDefinitionEntity.ExternalDefinitionMetadata.class
                    );
                    byte[] xiObjectPayload = readFileToByteArray(externalDefinition.getPath(), XI_OBJECT_PAYLOAD_XML);
                    byte[] externalWsdlPayload = null;
                    // The WSDL file is read only when the metadata flag is set, so a stray WSDL
                    // file is ignored when the flag is false.
                    if (externalDefinitionMetadata.isHasExternalImports()) {
                        externalWsdlPayload = readFileToByteArray(externalDefinition.getPath(), WSDL_PAYLOAD_XML);
                    }
                    externalDefinitionPayloads.add(new ExternalDefinitionEntity(xiObjectPayload, externalWsdlPayload, externalDefinitionMetadata));
                }
                messageMappingInputData.setExternalDefinitionPayloads(externalDefinitionPayloads);
            }
            File[] functionLibraries = Paths.get(messageMappingDirectoryPath, "FUNCTION_LIBRARY").toFile().listFiles(File::isDirectory);
            if (functionLibraries != null) {
                // HashMap keyed by the parsed ESR object, so two folders whose ESR objects are
                // equal leave only the later one.
                Map<ESRObject, PayloadEntity> functionLibraryEsrObjectToPayloadMap = new HashMap<>();
                for (File functionLibrary : functionLibraries) {
                    ESRObject functionLibraryEsrObject = objectMapper.readValue(readFileToByteArray(functionLibrary.getPath(), ESR_OBJECT_JSON), ESRObject.class);
                    byte[] functionLibraryPayload = readFileToByteArray(functionLibrary.getPath(), FUNCTION_LIBRARY_XML);
                    PayloadEntity payloadEntity = new PayloadEntity(functionLibraryPayload, functionLibrary.getName());
                    functionLibraryEsrObjectToPayloadMap.put(functionLibraryEsrObject, payloadEntity);
                }
                messageMappingInputData.setFunctionLibraryEsrObjectToPayloadMap(functionLibraryEsrObjectToPayloadMap);
            }
            File[] idocs = Paths.get(messageMappingDirectoryPath, "IDOC").toFile().listFiles();
            if (idocs != null) {
                List<PayloadEntity> idocPayloads = new ArrayList<>();
                for (File idoc : idocs) {
                    // The payload name is the full file name as listed, extension included.
                    PayloadEntity payloadEntity = new PayloadEntity(FileUtils.readFileToByteArray(idoc), idoc.getName());
                    idocPayloads.add(payloadEntity);
                }
                messageMappingInputData.setIDocPayloads(idocPayloads);
            }
            File[] rfcMessages = Paths.get(messageMappingDirectoryPath, "RFC_MESSAGE").toFile().listFiles(File::isDirectory);
            if (rfcMessages != null) {
                Map<String, PayloadEntity> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();
                for (File rfcMessage : rfcMessages) {
                    // The OID is read as UTF-8, matching the bytes the writer produced, and is
                    // used as the map key as-is, with no trimming.
                    String oid = readFileToString(rfcMessage.getPath(), RFC_MESSAGE_OID_TXT);
                    byte[] rfcMessagePayload = readFileToByteArray(rfcMessage.getPath(), RFC_MESSAGE_XML);
                    PayloadEntity payloadEntity = new PayloadEntity(rfcMessagePayload, rfcMessage.getName());
                    rfcMessageOidToRfcMessagePayloadMap.put(oid, payloadEntity);
                }
                messageMappingInputData.setRfcMessageOidToRfcMessagePayloadMap(rfcMessageOidToRfcMessagePayloadMap);
            }
            File[] messageTypes = Paths.get(messageMappingDirectoryPath, "MESSAGE_TYPE").toFile().listFiles(File::isDirectory);
            if (messageTypes != null) {
                List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();
                for (File messageType : messageTypes) {
                    byte[] xiObjectPayload = readFileToByteArray(messageType.getPath(), XI_OBJECT_PAYLOAD_XML);
                    byte[] wsdlPayload = readFileToByteArray(messageType.getPath(), WSDL_PAYLOAD_XML);
                    // The message type name is the folder name, which the writer already formatted
                    // for use as a file name.
                    MessageTypeWithWsdl messageTypeWithWsdl = MessageTypeWithWsdl.builder()
                        .messageTypeName(messageType.getName())
                        .xiObjectPayload(xiObjectPayload)
                        .wsdlPayload(wsdlPayload)
                        .build();
                    messageTypeWithWsdlList.add(messageTypeWithWsdl);
                }
                messageMappingInputData.setMessageTypeWithWsdlList(messageTypeWithWsdlList);
            }
            // Like EXTERNAL_DEFINITION, this folder is listed without a directory filter, so each
            // child must be a folder holding both CPI function library files.
            File[] cpiFuncLibs = Paths.get(messageMappingDirectoryPath, "CPI_FUNC_LIB").toFile().listFiles();
            if (cpiFuncLibs != null) {
                List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new ArrayList<>();
                for (File cpiFuncLib : cpiFuncLibs) {
                    byte[] cpiFuncLibPayload = readFileToByteArray(cpiFuncLib.getPath(), CPI_FUNC_LIB_PAYLOAD_JAVA);
                    CpiFunctionLibraryEntity cpiFunctionLibraryEntity = objectMapper.readValue(readFileToByteArray(cpiFuncLib.getPath(), CPI_FUNC_LIB_METADATA), CpiFunctionLibraryEntity.class);
                    // The Java source file supplies the payload, so it replaces whatever payload
                    // value the metadata JSON held.
                    cpiFunctionLibraryEntity.setPayload(cpiFuncLibPayload);
                    cpiFunctionLibraryEntities.add(cpiFunctionLibraryEntity);
                }
                messageMappingInputData.setCpiFunctionLibraryEntities(cpiFunctionLibraryEntities);
            }
            messageMappingInputDataList.add(messageMappingInputData);
        }
        return messageMappingInputDataList;
    }

    /**
     * Only the folder's existence is checked; once it exists the metadata file is required. The
     * flattened data gets the folder path to turn itself back into ConversionInputData.
     */
    private ConversionInputData buildConversionInputData(Path folderPath) throws Exception {
        if (!Files.exists(folderPath)) {
            return null;
        }
        byte[] conversionInputMetadataBytes = readFileToByteArray(folderPath.toString(), CONVERSION_INPUT_METADATA_JSON);
        FlatConversionInputData flatConversionInputData = objectMapper.readValue(conversionInputMetadataBytes, FlatConversionInputData.class);
        return flatConversionInputData.toConversionInputData(folderPath);
    }

    /**
     * Returns null when operation-mapping/ is absent, which makes the archive-program reader fall
     * back to a singleton holding null.
     */
    private OperationMappingEntity buildOperationMappingEntity(Path folderPath) throws Exception {
        if (!Files.exists(folderPath)) {
            return null;
        }
        byte[] operationMappingEntityBytes = readFileToByteArray(folderPath.toString(), OPERATION_MAPPING_ENTITY_JSON);
        return objectMapper.readValue(operationMappingEntityBytes, OperationMappingEntity.class);
    }

    /**
     * The request of an operation mapping check is stored beside its entity; null when the archive
     * was built from conversion data.
     */
    private OperationMappingMigrationCheckRequest buildOperationMappingMigrationCheckRequest(Path folderPath) throws IOException {
        // Shares operation-mapping/ with the entity, so a folder that has the entity file but not
        // the request file makes the read throw.
        if (!Files.exists(folderPath)) {
            return null;
        }
        return objectMapper.readValue(
            readFileToByteArray(folderPath.toString(), OPERATION_MAPPING_MIGRATION_CHECK_REQUEST_JSON), OperationMappingMigrationCheckRequest.class
        );
    }

    /**
     * Entry names must be unique within one zip stream, since ZipOutputStream throws ZipException
     * on a duplicate; that is why the writers track written folders in a set. The data must be
     * non-null, or write throws.
     */
    private void addEntryToArchive(ZipOutputStream zout, String name, byte[] data) throws IOException {
        ZipEntry zipEntry = new ZipEntry(name);
        zout.putNextEntry(zipEntry);
        zout.write(data);
        zout.closeEntry();
    }

    /**
     * Joins the folder and the file name and reads the whole file into memory; a missing file
     * makes FileUtils throw an IOException.
     */
    private byte[] readFileToByteArray(String messageMappingPath, String fileName) throws IOException {
        return FileUtils.readFileToByteArray(Paths.get(messageMappingPath, fileName).toFile());
    }

    /**
     * UTF-8 is used to decode the OID text file because writeMessageMappingInputData encodes the
     * OID as UTF-8 bytes.
     */
    private String readFileToString(String messageMappingPath, String fileName) throws IOException {
        return FileUtils.readFileToString(Paths.get(messageMappingPath, fileName).toFile(), StandardCharsets.UTF_8);
    }

    public String getObjectName() {
        return objectName;
    }

    public MigrationCheckRequest getMigrationCheckRequest() {
        return migrationCheckRequest;
    }

    public OperationMappingMigrationCheckRequest getOperationMappingMigrationCheckRequest() {
        return operationMappingMigrationCheckRequest;
    }

    /**
     * Returns the field itself, so callers that change this list also change what a later
     * buildArchive writes.
     */
    public List<ResourceConversionInputData> getResourceConversionInputDataList() {
        return resourceConversionInputDataList;
    }

    public ConversionInputData getConversionInputData() {
        return conversionInputData;
    }

    public OperationMappingEntity getOperationMappingEntity() {
        return operationMappingEntity;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public String getBasePath() {
        return basePath;
    }
}
