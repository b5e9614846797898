/*
 * Carries the outcome of a migration run and turns it into the two response shapes built from it.
 * One constructor sets the core outputs: BPMN XML, receiver-to-element map, bundled model bytes,
 * channel mappings, templates and log data. Another sets only log data and archive name. The
 * fields with setters are filled in afterwards, and both conversion methods read them as they
 * stand when called, so they must be set first.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.domain.MigrationTemplatesDirectoryExistenceValidationResult;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationResponse;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Getter
@ToString
@AllArgsConstructor
public class MigrationResult {

    private String bpmnXml;
    /**
     * Key is PI receiver info and value is an iFlow element id; neither this map nor the bundled
     * model goes into the preview or the response.
     */
    private Map<String, String> piReceiverInfoToIFlowElementId;
    private byte[] bundledModel;
    private Set<ChannelMapping> channelsMapping;
    private List<MigrationTemplate> migrationTemplates;
    private MigrationLogData migrationLogData;
    @Setter
    private String inputDataArchiveName;
    @Setter
    private MigrationTemplatesDirectoryExistenceValidationResult migrationTemplatesDirectoryExistenceValidationResult;
    @Setter
    private List<ReceiverProjectionConfig> receiverProjectionConfigs;
    @Setter
    private List<CpiResource> cpiResources;
    @Setter
    private MigrationOptions migrationOptions;

    public MigrationResult(String bpmnXml,
                           Map<String, String> piReceiverInfoToIFlowElementId,
                           byte[] bundledModel,
                           Set<ChannelMapping> channelsMapping,
                           List<MigrationTemplate> migrationTemplates,
                           MigrationLogData migrationLogData) {
        this.bpmnXml = bpmnXml;
        this.piReceiverInfoToIFlowElementId = piReceiverInfoToIFlowElementId;
        this.bundledModel = bundledModel;
        this.channelsMapping = channelsMapping;
        this.migrationTemplates = migrationTemplates;
        this.migrationLogData = migrationLogData;
    }

    /**
     * Every other field stays null, so a preview made from this object carries null XML, mappings
     * and templates, plus any later-set fields no setter has filled.
     */
    public MigrationResult(MigrationLogData migrationLogData, String inputDataArchiveName) {
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
    }

    /**
     * Copies every field except the receiver map and the bundled model, in the order the preview
     * constructor takes them.
     */
    public MigrationPreview toMigrationPreview() {
        return new MigrationPreview(
            bpmnXml,
            channelsMapping,
            migrationTemplates,
            migrationLogData,
            inputDataArchiveName,
            migrationTemplatesDirectoryExistenceValidationResult,
            receiverProjectionConfigs,
            cpiResources,
            migrationOptions
        );
    }

    /**
     * Only the archive name goes back, and it is null if neither a constructor nor the setter gave
     * one.
     */
    public MigrationResponse toMigrationResponse() {
        return new MigrationResponse(inputDataArchiveName);
    }

    /**
     * The result for one iFlow of a migration: what it was built from and the map from PI receiver
     * key to the id of the iFlow element built for it.
     */
    @Getter
    @Setter
    @ToString
    public static class IFlowMigrationResult {

        private IFlowMigrationData iflowMigrationData;
        private Map<String, String> piReceiverInfoToIFlowElementId;
    }
}
