/*
 * Result of a migration preview that holds generated BPMN XML, channel mappings, templates, log
 * data, the input archive name, a template directory check, receiver projection configs, CPI
 * resources and options. Only getters and toString are generated, so the fields are fixed by one
 * of two constructors: a short one that fills just log data, archive name and CPI resources, and a
 * full one that sets every field.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.domain.MigrationTemplatesDirectoryExistenceValidationResult;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import lombok.Getter;
import lombok.ToString;

import java.util.List;
import java.util.Set;

@Getter
@ToString
public class MigrationPreview {

    private String bpmnXml;
    private Set<ChannelMapping> channelsMapping;
    private List<MigrationTemplate> migrationTemplates;
    private MigrationLogData migrationLogData;
    private String inputDataArchiveName;
    private MigrationTemplatesDirectoryExistenceValidationResult migrationTemplatesDirectoryExistenceValidationResult;
    private List<ReceiverProjectionConfig> receiverProjectionConfigs;
    private List<CpiResource> cpiResources;
    private MigrationOptions migrationOptions;

    /**
     * Partial constructor: bpmnXml, channelsMapping, migrationTemplates, the directory validation
     * result, receiverProjectionConfigs and migrationOptions stay null, so readers of such a
     * preview must handle null.
     */
    public MigrationPreview(MigrationLogData migrationLogData, String inputDataArchiveName, List<CpiResource> cpiResources) {
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
        this.cpiResources = cpiResources;
    }

    /**
     * Assigns each argument to the field of the same name with no copying or null checks, so the
     * collections passed in stay shared with the caller.
     */
    public MigrationPreview(
            final String bpmnXml,
            final Set<ChannelMapping> channelsMapping,
            final List<MigrationTemplate> migrationTemplates,
            final MigrationLogData migrationLogData,
            final String inputDataArchiveName,
            final MigrationTemplatesDirectoryExistenceValidationResult migrationTemplatesDirectoryExistenceValidationResult,
            final List<ReceiverProjectionConfig> receiverProjectionConfigs,
            final List<CpiResource> cpiResources,
            final MigrationOptions migrationOptions) {
        this.bpmnXml = bpmnXml;
        this.channelsMapping = channelsMapping;
        this.migrationTemplates = migrationTemplates;
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
        this.migrationTemplatesDirectoryExistenceValidationResult = migrationTemplatesDirectoryExistenceValidationResult;
        this.receiverProjectionConfigs = receiverProjectionConfigs;
        this.cpiResources = cpiResources;
        this.migrationOptions = migrationOptions;
    }
}
