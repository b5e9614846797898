/*
 * Serializable description of one mig update process to start, usually assembled through the
 * builder. It combines the caller's request fields with a generated requestId and the tracked
 * object's displayed name.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StartMigUpdateProcessRequest implements Serializable {

    private String objectName;
    private String displayedName;
    private String currentUserName;
    private String currentUserTechnicalId;
    private String organizationId;
    private String requestId;
    private String agentId;
}
