// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Sends test messages to integration flows with a IDoc sender adapter.
 */
public class IDocComponentMessageSender extends ComponentMessageSender {

    public IDocComponentMessageSender(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String defaultContentType() {
        return "application/xml";
    }
}
