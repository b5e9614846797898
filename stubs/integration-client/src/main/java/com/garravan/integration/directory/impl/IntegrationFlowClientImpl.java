// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.impl;

import com.garravan.integration.directory.IntegrationFlowClient;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public class IntegrationFlowClientImpl implements IntegrationFlowClient {

    private final SSLConnectionSocketFactory sslSocketFactory;

    public IntegrationFlowClientImpl(SSLConnectionSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }
}
