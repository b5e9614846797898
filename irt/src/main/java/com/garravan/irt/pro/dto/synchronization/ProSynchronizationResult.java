/*
 * Bundles three synchronization outcomes as a SynchronizationResult, one each for integrated
 * configurations, sender agreements and receiver agreements.
 */
package com.garravan.irt.pro.dto.synchronization;

import com.garravan.irt.common.dto.synchronization.SynchronizationResult;
import com.garravan.irt.common.dto.synchronization.SynchronizationResultItem;

import lombok.Getter;

public class ProSynchronizationResult implements SynchronizationResult {

    /**
     * Each item is created with the result and has no setter, so a getter never returns null and
     * callers update the item in place.
     */
    @Getter
    private SynchronizationResultItem integratedConfigurationsResult = new SynchronizationResultItem();

    @Getter
    private SynchronizationResultItem senderAgreementsResult = new SynchronizationResultItem();

    @Getter
    private SynchronizationResultItem receiverAgreementsResult = new SynchronizationResultItem();
}
