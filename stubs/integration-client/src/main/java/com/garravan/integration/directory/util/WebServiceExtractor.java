// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.util;

import com.garravan.integration.directory.exception.DirectoryOperationException;

/**
 * Sends one {@link WebServiceRequest} through a template from the factory and returns the
 * unmarshalled answer.
 */
public interface WebServiceExtractor<REQ, RES> {

    RES requestRemoteService(WebServiceTemplateFactory webServiceTemplateFactory, WebServiceRequest<REQ, RES> webServiceRequest)
        throws DirectoryOperationException;
}
