/*
 * Mutable request carrying the PI object and operation mapping ids, the target CPI agent, iFlow
 * names and package, plus XSLT keys with template ids, receiver projection configs, CPI resources
 * and migration options. Lombok generates the accessors and toString. migrationOptions stays null
 * until it is set or until initProfileTypeIfNull fills it with a default instance.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class MigrationCheckRequest {

    private String piIntegrationObjectId;
    private String operationMappingId;
    private String cpiAgentId;
    /**
     * Defaults to false when never set, since a primitive boolean cannot be null.
     */
    private boolean initialCheck;

    private String iflowTechnicalName;
    private String iflowDisplayedName;
    private String packageName;

    private List<XsltKeyWithFilePath> xsltKeysWithFilePath;
    private List<ReceiverProjectionConfig> receiverProjectionConfigs;
    private List<CpiResource> cpiResources;
    private MigrationOptions migrationOptions;

    /**
     * Replaces a null migrationOptions with a new MigrationOptions and leaves an existing
     * instance, with any options already set on it, untouched, so calling it twice is harmless.
     */
    public void initProfileTypeIfNull() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
    }

    /**
     * Pairs one XsltKey with the id of a migration template; nothing here checks either field, so
     * both may be null.
     */
    @Getter
    @Setter
    @ToString
    public static class XsltKeyWithFilePath {
        private XsltKey xsltKey;
        private String migrationTemplateId;
    }

}
