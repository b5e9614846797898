/*
 * Implements SynchronizationResult with one integration-flows item, created eagerly so the getter
 * returns non-null unless set to null.
 */
package com.garravan.irt.hcp.integration.dto;

import com.garravan.irt.common.dto.synchronization.SynchronizationResult;
import com.garravan.irt.common.dto.synchronization.SynchronizationResultItem;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CpiSynchronizationResult implements SynchronizationResult {
    private SynchronizationResultItem integrationFlowsResult = new SynchronizationResultItem();
}
