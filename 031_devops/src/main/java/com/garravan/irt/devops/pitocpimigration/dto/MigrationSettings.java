/*
 * Bundles the choices sent with a migration: XSLT keys with file paths, receiver projection
 * configs, CPI resources and options. Lombok's all-args constructor takes them in field order, and
 * any of them may be null.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationCheckRequest;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MigrationSettings {

    private List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeyWithFilePaths;
    private List<ReceiverProjectionConfig> receiverProjectionConfigs;
    private List<CpiResource> cpiResources;
    private MigrationOptions migrationOptions;
}
