// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Sends test messages to integration flows with a Http sender adapter.
 */
public class HttpComponentMessageSender extends ComponentMessageSender {

    public HttpComponentMessageSender(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String defaultContentType() {
        return "application/octet-stream";
    }
}
