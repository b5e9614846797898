/*
 * Contract for adding extra data to the received alert carried by an alert-handling request, for
 * one alert type.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;

public interface ReceivedAlertEnricher<T extends ReceivedAlert> {

    void enrich(HandleAlertRequest<T> handleAlertRequest);
}
