// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory;

/**
 * Integration Directory integration flows (no operation is called by the irt code).
 */
public interface IntegrationFlowClient {
}
