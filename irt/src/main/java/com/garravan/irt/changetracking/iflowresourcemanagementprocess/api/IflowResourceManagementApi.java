/*
 * Declares one operation that takes a rename request and returns a result carrying the id of the
 * renaming process.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.api;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.StartIFlowResourceRenamingProcessResult;

public interface IflowResourceManagementApi {

    StartIFlowResourceRenamingProcessResult renameIFlowResource(RenameIFlowResourceRequest request);
}
