// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.factory;

import com.garravan.integration.common.enums.TypeOfService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Opens sockets to on-premise mail servers through the connectivity service's SOCKS5 proxy.
 */
public class SmtpClientsFactory {

    private final String locationId;

    private SmtpClientsFactory(String locationId) {
        this.locationId = locationId;
    }

    public static SmtpClientsFactory getForOnPremiseIntegration(String locationId) {
        return new SmtpClientsFactory(locationId);
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * An unconnected socket that routes through the SOCKS5 proxy named in the connectivity
     * binding (onpremise_proxy_host / onpremise_socks5_proxy_port).
     */
    public Socket createAuthorizedSocks5ProxySocket() throws IOException {
        JsonNode credentials = CloudConnectorParameters.getCredentials(TypeOfService.CONNECTIVITY);
        if (credentials == null || credentials.get("onpremise_proxy_host") == null) {
            throw new IOException("No connectivity service binding with a SOCKS5 proxy is available");
        }
        String host = credentials.get("onpremise_proxy_host").asText();
        JsonNode portNode = credentials.get("onpremise_socks5_proxy_port");
        int port = portNode == null ? 20004 : portNode.asInt();
        return new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port)));
    }
}
