/*
 * Flattens a ConversionInputData into a form Jackson can serialize, and rebuilds it again. The
 * constructor turns each keyed map into a list of entry holders. Channel and XSLT payload bytes
 * are moved out into payloadsMap, keyed by relative file paths, so the JSON holds only those
 * paths. toConversionInputData reverses this, reading each payload from that path under a root
 * directory. Each payload must therefore be written to its path under that root before the rebuild
 * is called. Field visibility ANY lets Jackson read and write the private fields without getters,
 * and the no-arg constructor serves deserialization.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.io.FileUtils;

@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FlatConversionInputData {
    private IntegratedConfiguration750 integratedConfiguration750;
    /**
     * Each holder keeps the channel ID, the channel and the relative path of its payload file; the
     * payload bytes themselves live only in payloadsMap.
     */
    private List<ChannelInputDataForArchive> channelInputDataList = new ArrayList<>();
    /**
     * Each holder keeps the XSLT key, template ID and name, and the relative path of the XSLT
     * file.
     */
    private List<XsltInputDataForArchive> xsltInputDataDataList = new ArrayList<>();
    private List<OperationMappingEntityInputDataForArchive> operationMappingEntityList = new ArrayList<>();
    private List<OperationEntityInputDataForArchive> operationEntityList = new ArrayList<>();
    private MigrationOptions migrationOptions;
    private IFlowParameters iflowParameters;
    private ICOParameters icoParameters;
    private List<ModuleReplacement> moduleReplacements;
    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap;

    @Getter
    @JsonIgnore
    private Map<String, byte[]> payloadsMap = new HashMap<>();

    public FlatConversionInputData(ConversionInputData conversionInputData) {
        this.integratedConfiguration750 = conversionInputData.getIntegratedConfiguration();

        for (Map.Entry<CommunicationChannelID, ChannelData> entry : conversionInputData.getChannelsMap().entrySet()) {
            CommunicationChannelID communicationChannelID = entry.getKey();
            ChannelData channelData = entry.getValue();
            // Path comes from the channel ID's toString run through the file name formatter. If
            // two IDs format to the same name, they share one path and payloadsMap keeps only the
            // last payload put.
            String pathToFile = String.format("channels/%s.xml", FileNameFormatter.formatStringForFileName(communicationChannelID.toString()));
            channelInputDataList.add(new ChannelInputDataForArchive(
                communicationChannelID,
                channelData.getCommunicationChannel(),
                pathToFile
            ));
            payloadsMap.put(pathToFile, channelData.getPayload());
        }

        for (Map.Entry<XsltKey, XsltData> entry : conversionInputData.getXsltMap().entrySet()) {
            XsltKey xsltKey = entry.getKey();
            XsltData xsltData = entry.getValue();
            String migrationTemplateName = xsltData.getMigrationTemplateName();
            // The template name is used without formatting. For example, name Map1 gives
            // xslt/Map1.xslt; a name whose path leaves the root directory is rejected later by
            // getPayload when it is read.
            String pathToFile = String.format("xslt/%s.xslt", migrationTemplateName);
            xsltInputDataDataList.add(new XsltInputDataForArchive(
                xsltKey,
                xsltData.getMigrationTemplateId(),
                migrationTemplateName,
                pathToFile
            ));
            payloadsMap.put(pathToFile, xsltData.getXsltPayload());
        }

        // Operation mappings and operations carry no separate payload, so key and entity are
        // stored together in the holder.
        for (Map.Entry<DesignObjectID, OperationMappingEntity> entry : conversionInputData.getOperationMappingEntityMap().entrySet()) {
            operationMappingEntityList.add(new OperationMappingEntityInputDataForArchive(
                entry.getKey(),
                entry.getValue()
            ));
        }

        for (Map.Entry<DesignObjectID, OperationEntity> entry : conversionInputData.getOperationEntityMap().entrySet()) {
            operationEntityList.add(new OperationEntityInputDataForArchive(
                entry.getKey(),
                entry.getValue()
            ));
        }

        // These settings are kept as they are and reattached through the with* calls during the
        // rebuild.
        this.migrationOptions = conversionInputData.getMigrationOptions();
        this.iflowParameters = conversionInputData.getIflowParameters();
        this.icoParameters = conversionInputData.getIcoParameters();
        this.moduleReplacements = conversionInputData.getModuleReplacements();
        this.archiveProgramNameToCpiScriptResourceMap = conversionInputData.getArchiveProgramNameToCpiScriptResourceMap();
    }

    /**
     * Rebuilds every map from the holder lists. Holders with equal keys collapse into one map
     * entry, and the last one wins. Fails with an IOException if any payload file is missing or
     * resolves outside rootPath.
     */
    public ConversionInputData toConversionInputData(Path rootPath) throws Exception {
        Map<CommunicationChannelID, ChannelData> channelsMap = new HashMap<>();
        for (ChannelInputDataForArchive channelInputDataForArchive : channelInputDataList) {
            ChannelData channelData = ChannelData.of(
                channelInputDataForArchive.getCommunicationChannel(),
                getPayload(rootPath, channelInputDataForArchive.getPathToFile())
            );
            channelsMap.put(channelInputDataForArchive.getCommunicationChannelID(), channelData);
        }

        Map<XsltKey, XsltData> xsltMap = new HashMap<>();
        for (XsltInputDataForArchive xsltInputDataForArchive : xsltInputDataDataList) {
            XsltData xsltData = XsltData.of(
                xsltInputDataForArchive.getMigrationTemplateId(),
                xsltInputDataForArchive.getMigrationTemplateName(),
                getPayload(rootPath, xsltInputDataForArchive.getPathToFile())
            );
            xsltMap.put(xsltInputDataForArchive.getXsltKey(), xsltData);
        }

        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();
        for (OperationMappingEntityInputDataForArchive operationMappingEntityInputDataForArchive : operationMappingEntityList) {
            operationMappingEntityMap.put(
                operationMappingEntityInputDataForArchive.getOperationMappingId(),
                operationMappingEntityInputDataForArchive.getOperationMappingEntity()
            );
        }

        Map<DesignObjectID, OperationEntity> operationEntityMap = new HashMap<>();
        for (OperationEntityInputDataForArchive operationEntityInputDataForArchive : operationEntityList) {
            operationEntityMap.put(
                operationEntityInputDataForArchive.getOperationId(),
                operationEntityInputDataForArchive.getOperationEntity()
            );
        }

        // The constructor takes only the five maps; the remaining settings are applied through the
        // with* chain, and the value of the last call is returned.
        return new ConversionInputData(
            integratedConfiguration750,
            channelsMap,
            xsltMap,
            operationMappingEntityMap,
            operationEntityMap
        ).withMigrationOptions(migrationOptions)
            .withIflowParameters(iflowParameters)
            .withIcoParameters(icoParameters)
            .withModuleReplacements(moduleReplacements)
            .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap);
    }

    /**
     * Both the root and root-plus-relative path are made absolute and normalized before comparing.
     * For example, root /data with xslt/a.xslt gives /data/xslt/a.xslt and is read, while
     * xslt/../../etc/x normalizes to /etc/x and throws.
     */
    private byte[] getPayload(Path rootPath, String fileToPath) throws IOException {
        Path basePath = Paths.get(rootPath.toString()).toAbsolutePath().normalize();
        Path filePath = Paths.get(rootPath.toString(), fileToPath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /data2/x does not count as lying under
        // /data.
        if (!filePath.startsWith(basePath)) {
            throw new IOException(String.format("File path %s is outside of %s", fileToPath, rootPath));
        }
        return FileUtils.readFileToByteArray(
            filePath.toFile()
        );
    }

    /**
     * Holders are bound by Jackson through the no-arg constructor and setters; the flattening
     * constructor fills them with the all-args constructor.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class ChannelInputDataForArchive {
        private CommunicationChannelID communicationChannelID;
        private CommunicationChannel communicationChannel;
        private String pathToFile;
    }

    /**
     * Template ID and name are kept so XsltData.of can be rebuilt with the payload read back from
     * pathToFile.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class XsltInputDataForArchive {
        private XsltKey xsltKey;
        private String migrationTemplateId;
        private String migrationTemplateName;
        private String pathToFile;
    }

    /**
     * Stores the entity whole, under its design object ID, as the map key to restore.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class OperationMappingEntityInputDataForArchive {
        private DesignObjectID operationMappingId;
        private OperationMappingEntity operationMappingEntity;
    }

    /**
     * Same shape as the mapping holder, for operations: ID as the key and entity as the value.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    private static class OperationEntityInputDataForArchive {
        private DesignObjectID operationId;
        private OperationEntity operationEntity;
    }
}
