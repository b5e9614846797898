// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.util;

import com.garravan.integration.common.entity.ConnectionProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One SOAP call: the request payload, the expected response type, where to send it and the
 * service path on the PI host (for example /IntegratedConfigurationInService/...).
 */
@Getter
@ToString
@AllArgsConstructor
public class WebServiceRequest<REQ, RES> {

    private final REQ request;
    private final Class<RES> responseClass;
    private final ConnectionProperties connectionProperties;
    private final String service;

    /** Full endpoint URL: the agent's URL followed by the service path. */
    public String getUrl() {
        return connectionProperties.getURL() + service;
    }
}
