// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.util;

import com.garravan.integration.common.entity.ConnectionProperties;

import org.springframework.ws.client.core.WebServiceTemplate;

/**
 * Makes the SOAP templates (marshaller, message factory, HTTP sender with the agent's
 * credentials) through which the extractors call PI web services.
 */
public interface WebServiceTemplateFactory {

    WebServiceTemplate createWebServiceTemplate(ConnectionProperties connectionProperties);
}
