/*
 * Request naming the CPI agent, package, iFlow names, tracked object id, archive name and a
 * precomputed XML string.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrationRequest {

    private String cpiAgentId;
    private String packageName;
    private String iflowTechnicalName;
    private String iflowDisplayedName;
    private String iflowTrackedObjectId;
    private String archiveName;
    private String calculatedXml;

}
