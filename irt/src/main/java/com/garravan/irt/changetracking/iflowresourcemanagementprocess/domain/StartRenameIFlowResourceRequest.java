/*
 * Carries everything a rename run needs: who asked, the organization, the new name, the resource
 * and its parent IFlow identifiers, and the agent resolved for that IFlow. It is built by
 * StartRenameIFlowResourceRequestFactory.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StartRenameIFlowResourceRequest implements Serializable {

    private String requestId;
    private String currentUserName;
    private String currentUserTechnicalId;
    private String organizationId;
    private boolean useBatchSqlSession;

    private String newName;
    private boolean skipInitialSynchronization;
    private String resourceTrackedObjectId;
    private String iflowTechnicalName;
    private String packageTechnicalName;
    private String iflowTrackedObjectGroupId;

    /**
     * Jackson skips this field and toString omits it, so the agent object stays out of JSON and
     * out of logged text.
     */
    @JsonIgnore
    @ToString.Exclude
    private Agent cpiAgent;

}
