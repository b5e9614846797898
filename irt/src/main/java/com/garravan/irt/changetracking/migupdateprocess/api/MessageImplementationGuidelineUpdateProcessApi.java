/*
 * Declares one operation that takes a MigUpdateRequest and returns a StartMigUpdateProcessResult
 * carrying a mig update process id.
 */
package com.garravan.irt.changetracking.migupdateprocess.api;

import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.StartMigUpdateProcessResult;

public interface MessageImplementationGuidelineUpdateProcessApi {

    StartMigUpdateProcessResult enableAllSegmentsAndFields(MigUpdateRequest migUpdateRequest);
}
