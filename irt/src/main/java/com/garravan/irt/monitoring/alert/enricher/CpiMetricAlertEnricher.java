/*
 * Prepares a CPI metric alert for handling by having it compute and store its own error hash; no
 * lookups and no other fields are involved.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.CpiMetricReceivedAlert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CpiMetricAlertEnricher implements ReceivedAlertEnricher<CpiMetricReceivedAlert> {

    private static final Logger log = LoggerFactory.getLogger(CpiMetricAlertEnricher.class);

    /**
     * Method implements enricher for CPI Metric alerts
     * --Enricher sets error hash for CPI Metric alert
     *
     * @param handleAlertRequest CPI Metric alert request.
     */
    @Override
    public void enrich(HandleAlertRequest<CpiMetricReceivedAlert> handleAlertRequest) {
        log.debug("#enrich(HandleAlertRequest<CpiMetricReceivedAlert> handleAlertRequest): {}", handleAlertRequest);

        CpiMetricReceivedAlert cpiMetricReceivedAlert = handleAlertRequest.getReceivedAlert();

        enrichErrorHash(cpiMetricReceivedAlert);
    }

    /**
     * Unlike the API Management enricher, which calculates and then sets the hash itself, this one
     * leaves both steps to the alert's calculateAndSetErrorHash.
     */
    private void enrichErrorHash(CpiMetricReceivedAlert cpiMetricReceivedAlert) {
        cpiMetricReceivedAlert.calculateAndSetErrorHash();
    }
}
